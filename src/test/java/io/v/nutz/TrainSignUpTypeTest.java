/*
 * Tests the training-type admin endpoints as seen by different users: access refusal, create and
 * duplicate checks, reading and editing a type with its custom sign-up columns, and deletion. It
 * also covers ordering by the "xh" sequence field with up and down moves, and the list of column
 * types the server offers.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.nutz.lang.util.NutMap;

public class TrainSignUpTypeTest extends AppTestBase {
    private static final String T = "trainSingUp/manage/type/";

    /**
     * No credentials and the unknown "nobody" both get 401, while known users without permission
     * get a 302 redirect.
     */
    @Test
    public void refusesWithoutCredentialsOrPermission() throws Exception {
        assertEquals(401, send(null, T + "pageData").statusCode());
        assertEquals(401, send("nobody", T + "pageData").statusCode());
        assertEquals(302, send("user1", T + "pageData").statusCode());
        assertEquals(302, send("h04", T + "getColumnType").statusCode());
    }

    @Test
    public void addListEditAndDelete() throws Exception {
        assertTrue(page("admin", "trainSingUp/manage/type").contains("</script>"));
        String id = type("tA", ",\"trainMobileSignColumnList\":[{\"columnName\":\"乙\",\"columnCode\":\"b\",\"columnIndex\":2},"
                + "{\"columnName\":\"甲\",\"columnCode\":\"a\",\"columnIndex\":1}]");
        // Reusing code "tA" is rejected with code 1 and a message, and the type is not saved.
        NutMap dup = call("admin", T + "doAdd", "data", "{\"code\":\"tA\",\"lxname\":\"x\"}");
        assertEquals(1, dup.getInt("code"));
        assertEquals("编码重复！", dup.getString("msg"));

        List<NutMap> one = list(data("admin", T + "getAllType", "id", id));
        assertEquals(1, one.size());
        assertEquals("a", one.get(0).getList("trainMobileSignColumnList", NutMap.class).get(0).getString("columnCode"));
        List<NutMap> rows = list(data("admin", T + "pageData", "lxname", "tA"));
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).getList("trainMobileSignColumnList", NutMap.class).size());

        data("admin", T + "doEdit", "id", id, "code", "tA", "lxname", "改名", "xh", rows.get(0).getString("xh"),
                "trainMobileSignColumnList", "[{\"columnName\":\"丙\",\"columnCode\":\"c\",\"columnIndex\":1}]");
        NutMap edited = list(data("admin", T + "getAllType", "id", id)).get(0);
        assertEquals("改名", edited.getString("lxname"));
        assertEquals("c", edited.getList("trainMobileSignColumnList", NutMap.class).get(0).getString("columnCode"));
        assertEquals(1, edited.getList("trainMobileSignColumnList", NutMap.class).size());

        data("admin", T + "doDelete", "id", id);
        assertEquals(0, list(data("admin", T + "getAllType", "id", id)).size());
        assertEquals(0, list(data("admin", T + "pageData", "lxname", "改名")).size());
    }

    @Test
    public void sortMoveAndColumnTypes() throws Exception {
        String gone = type("tS0", "");
        type("tS1", "");
        data("admin", T + "doDelete", "id", gone);
        type("tS2", "");
        List<NutMap> desc = list(data("admin", T + "pageData", "lxname", "tS", "pageOrderName", "code", "pageOrderBy", "descending"));
        assertEquals("tS2", desc.get(0).getString("code"));
        NutMap first = desc.get(1);
        int xh = first.getInt("xh");
        assertEquals(xh + 1, desc.get(0).getInt("xh"));
        // Moving tS1 down puts it second in the default listing, and moving it up from xh + 1
        // returns it to first.
        data("admin", T + "xhChange", "id", first.getString("id"), "xh", "" + xh, "toDown", "true");
        assertEquals("tS1", list(data("admin", T + "pageData", "lxname", "tS")).get(1).getString("code"));
        data("admin", T + "xhChange", "id", first.getString("id"), "xh", "" + (xh + 1), "toDown", "false");
        assertEquals("tS1", list(data("admin", T + "pageData", "lxname", "tS")).get(0).getString("code"));
        data("admin", T + "xhChange", "id", desc.get(0).getString("id"), "xh", "" + (xh + 1), "toDown", "true");
        assertTrue(list(data("admin", T + "getAllType")).size() >= 2);
        List<?> types = (List<?>) data("admin", T + "getColumnType");
        assertTrue(types.contains("VARCHAR") && types.contains("JSON"));
    }
}
