/*
 * Starts the Nutz Boot application from main. The IoC container calls init once it has built this
 * bean, so tables exist before any request is served. On a first run, when the user table is
 * empty, init loads the seed script. The bean also supplies the upload adaptor used by file
 * imports.
 */
package io.v.nutz;

import io.v.nutz.sys.models.Sys_user;

import java.util.stream.Stream;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Files;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.upload.UploadAdaptor;
import org.nutz.mvc.upload.UploadingContext;

/**
 * 启动：建表、首次启动时写入种子数据
 */
@IocBean(create = "init")
@Ok("json:full")
public class MainLauncher {

    @Inject
    private Dao dao;

    public static void main(String[] args) throws Exception {
        new NbApp().setArgs(args).run();
    }

    public void init() {
        // Passing false keeps existing tables and their data instead of dropping and recreating
        // them.
        Daos.createTablesInPackage(dao, "io.v.nutz", false);
        // Seeding depends on the user table having zero rows, so a restart with existing users
        // does not insert the seed rows again.
        if (dao.count(Sys_user.class) == 0) {
            // The script is split at every semicolon that ends a line, with trailing whitespace
            // allowed, and blank pieces such as the text after the last statement are dropped.
            Stream.of(Files.read("db/seed.sql").split(";\\s*\n")).filter(Strings::isNotBlank)
                    .forEach(s -> dao.execute(Sqls.create(s)));
        }
    }

    /**
     * Excel 导入的上传配置
     */
    @IocBean(name = "fileUpload")
    public UploadAdaptor fileUpload() {
        // Uploaded parts are buffered in the JVM temp directory.
        return new UploadAdaptor(new UploadingContext(System.getProperty("java.io.tmpdir")));
    }
}
