/*
 * Sets the response headers so a servlet response is downloaded as an .xlsx attachment named by
 * the caller.
 */
package io.v.nutz.util;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

public class ViTool {
    /**
     * 设置 Excel 下载的响应头
     */
    public static void excelResponse(HttpServletResponse response, String fileName) throws IOException {
        response.setCharacterEncoding("utf-8");
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // The name is URL-encoded so non-ASCII names fit the header; URLEncoder turns spaces into
        // '+'. The headers must be set before the body is written.
        response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "utf-8"));
    }
}
