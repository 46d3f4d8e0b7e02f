/*
 * Drives the unit actions through the host runner and checks several results: the IDs assigned,
 * the JSON trees, the columns hidden by the unit-code setting, and four caches. Those caches are
 * DIC_CASCADE_UNITS, DIC_UNITS, DIC_UNIT_USERS and DIC_GROUPS, built from units, groups and users.
 * Unit IDs grow by four digits per level, the parent ID followed by a counter within that parent,
 * so the first child of 0001 is 00010001. One test restarts the host on the same database to check
 * that startup rebuilds the caches from the stored rows.
 */
package taiji.snappy.plugin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import taiji.snappy.host.HostMain;
import taiji.snappy.plugin.auth.service.AuthUnitService;
import taiji.snappy.web.dictionary.Dictionary;
import taiji.snappy.web.pagination.WebPagination;
import taiji.snappy.webcore.service.WebWorkAction;

/** Units: the tree, query, create, modify, delete, their numbering and caches. */
public class AuthUnitActionTest extends AuthTestBase
{
    @Test
    public void startLoadsCachesWithDisabledRecordsFlagged() throws Exception
    {
        // Disables the unit, the user and the group, so every cache is expected to mark them with
        // flag 0.
        standardData();
        act("authUnitAction", "onModifySave", "unitId=0001", "unitStatus=0");
        act("authUserAction", "onAction", "action=stop", "checkItem=u1");
        act("authGroupAction", "onModifySave", "groupId=" + GROUP, "groupStatus=0");
        // Emptying the dictionaries first ensures the values checked below come from the reload at
        // startup, not from entries left by the actions.
        for (String name : new String[] {"DIC_USERS", "DIC_CASCADE_UNITS", "DIC_UNITS", "DIC_UNIT_USERS", "DIC_GROUPS"})
        {
            dictionary(name).clear();
        }

        // The URL set in AuthTestBase uses DB_CLOSE_DELAY=-1, which keeps the in-memory H2
        // database open after its connections close. A second start therefore reads the same rows.
        context = HostMain.start(dbUrl);

        assertEquals(0, dictionary("DIC_USERS").get("u1").getFlag());
        assertEquals(0, dictionary("DIC_CASCADE_UNITS").get("0001").getFlag());
        assertEquals(0, dictionary("DIC_UNITS").get("0001").getFlag());
        assertEquals(0, dictionary("DIC_UNITS").getChilds("0001").get(GROUP).getFlag());
        assertEquals(0, dictionary("DIC_UNIT_USERS").getChilds("0001").get("u1").getFlag());
        assertEquals(0, dictionary("DIC_GROUPS").get(GROUP).getFlag());
        // Group entries carry their unit ID as a property.
        assertEquals("0001", dictionary("DIC_GROUPS").get(GROUP).getProperties().getProperty("unitId"));
    }

    @Test
    public void unitTreeOfBothTypes() throws Exception
    {
        act("authUnitAction", "onCreateSave", "unitName=总部");
        act("authUnitAction", "onCreateSave", "unitName=分部", "parentUnitId=0001");
        act("authGroupAction", "onCreateSave", "unitId=0001", "groupName=管理组", "groupStatus=1");
        // The index action writes no body, while the tree actions return JSON text.
        assertNull(act("authUnitAction", "index").getBody());

        // Type 0 builds a tree under a root node that links to the unit query. Each unit links to
        // its group query and shows a count in parentheses that matches the groups created here:
        // one for 0001, none for its child. The top unit is open.
        String tree = act("authUnitAction", "unitTree", "type=0").getBody();
        assertTrue(tree, tree.startsWith("{\"name\":\"单位\",\"url\":\"/auth/unit.query.do?action=query\""));
        assertTrue(tree, tree.contains("{\"name\":\"总部(1)\",\"url\":\"/auth/group.query.do?action=query&unitId=0001\","
                + "\"target\":\"rightFrame\",\"open\":true,\"childs\":[{\"name\":\"分部(0)\""));

        // Type 1 gives only IDs and names, with the top unit open and the child closed.
        assertEquals("[{\"id\":\"0001\",\"name\":\"总部\",\"open\":true,\"childs\":[{\"id\":\"00010001\",\"name\":\"分部\","
                + "\"open\":false}]}]", act("authUnitAction", "unitTree", "type=1").getBody());
    }

    @Test
    public void queryHidesUnitCodeUnlessSet() throws Exception
    {
        act("authUnitAction", "onCreateSave", "unitName=总部");
        act("authUnitAction", "onCreateSave", "unitName=分部", "parentUnitId=0001");
        // Filtering by parent returns only the child 00010001.
        HostMain.Outcome query = run("authUnitAction", "onQuery", "parentUnitId=0001");
        WebPagination page = (WebPagination) query.returned;
        assertEquals(1, page.getTotalRows());
        assertEquals("00010001", page.getRows().get(0).getString("unitId"));
        // Without the unit-code setting, the code cells are removed from the list and the code row
        // from the create form. With the setting at "1", nothing is removed. The setting is
        // cleared here and again by AuthTestBase after each test.
        assertEquals(Arrays.asList("area unitCodeTh removed", "area unitCodeTd removed"), query.action.getFunction().getChanges());

        System.setProperty(AuthConstants.AUTH_USER_UNIT_CODE, "1");
        assertTrue(act("authUnitAction", "onQuery").getFunction().getChanges().isEmpty());
        assertTrue(act("authUnitAction", "onCreateInit").getFunction().getChanges().isEmpty());
        System.clearProperty(AuthConstants.AUTH_USER_UNIT_CODE);
        assertEquals(Arrays.asList("area unitCodeTr removed"), act("authUnitAction", "onCreateInit").getFunction().getChanges());
    }

    @Test
    public void createNumbersUnderTheParentAndRebuildsCaches() throws Exception
    {
        // An empty parentUnitId counts as no parent, so this unit gets 0001.
        WebWorkAction action = act("authUnitAction", "onCreateSave", "unitName=总部", "parentUnitId=", "unitStatus=0");
        assertEquals(Arrays.asList("添加单位“0001(总部)”"), action.getLogs());
        assertEquals(1, dictionary("DIC_CASCADE_UNITS").get("0001").getFlag());
        act("authUnitAction", "onCreateSave", "unitName=二部");
        // Top-level units continue the sequence, so the third is 0003.
        assertEquals("0003", act("authUnitAction", "onCreateSave", "unitName=三部").getValues().getStringValue("unitId"));
        for (int i = 0; i < 3; i++)
        {
            act("authUnitAction", "onCreateSave", "unitName=子" + i, "parentUnitId=0001");
        }
        // After three children numbered 00010001 to 00010003, the fourth child is 00010004. Its
        // first child appends a new counter 0001, giving 000100040001.
        assertEquals("00010004", act("authUnitAction", "onCreateSave", "unitName=子", "parentUnitId=0001")
                .getValues().getStringValue("unitId"));
        assertEquals("000100040001", act("authUnitAction", "onCreateSave", "unitName=孙", "parentUnitId=00010004")
                .getValues().getStringValue("unitId"));

        // The cascade dictionary holds the three top units at its first level, with sub-units
        // reachable through getChilds at each deeper level.
        Dictionary cascade = dictionary("DIC_CASCADE_UNITS");
        assertEquals(3, cascade.size());
        assertEquals(4, cascade.getChilds("0001").size());
        assertNotNull(cascade.getChilds("0001").getChilds("00010004").get("000100040001"));
        // A newly created unit gets an empty child list in DIC_UNITS and in DIC_UNIT_USERS.
        assertEquals(0, dictionary("DIC_UNITS").getChilds("0002").size());
        assertEquals(0, dictionary("DIC_UNIT_USERS").getChilds("0002").size());
    }

    @Test
    public void modifyShowsAndSavesTheUnit() throws Exception
    {
        act("authUnitAction", "onCreateSave", "unitName=总部");
        WebWorkAction init = act("authUnitAction", "onModifyInit", "unitId=0001");
        assertEquals("总部", init.getValues().getStringValue("unitName"));
        // The edit form locks the parent field, and an unknown unit yields a message that quotes
        // its ID.
        assertTrue(init.getFunction().getChanges().contains("element parentUnitId displayonly=true"));
        assertEquals("ID为\"0009\"的单位不存在", act("authUnitAction", "onModifyInit", "unitId=0009").getMessages().get(0));

        // A rename reaches both unit caches, and unitCode is stored in the unit row.
        WebWorkAction save = act("authUnitAction", "onModifySave", "unitId=0001", "unitName=集团", "unitCode=A1");
        assertEquals(Arrays.asList("修改单位“0001(集团)”"), save.getLogs());
        assertEquals("集团", dictionary("DIC_CASCADE_UNITS").get("0001").getLabel());
        assertEquals("集团", dictionary("DIC_UNITS").get("0001").getLabel());
        assertEquals("A1", context.getBean(AuthUnitService.class).findUnitById("0001")
                .getString("unitCode"));
    }

    @Test
    public void deleteRemovesAFreeUnit() throws Exception
    {
        act("authUnitAction", "onCreateSave", "unitName=总部");
        act("authUnitAction", "onCreateSave", "unitName=分部", "parentUnitId=0001");
        assertEquals(Arrays.asList("删除单位“00010001”"), act("authUnitAction", "onDelete", "unitId=00010001").getLogs());
        // The deleted unit was nested, so the cascade dictionary is searched with getFromAll
        // rather than get.
        assertNull(dictionary("DIC_CASCADE_UNITS").getFromAll("00010001"));
        assertNull(dictionary("DIC_UNITS").get("00010001"));
    }

    @Test
    public void deleteRefusedWhileReferencedOrUnnamed() throws Exception
    {
        // Unit 0001 gets a user, 0002 a child unit and 0003 a group. Each kind of reference on its
        // own is enough for delete to refuse, write no log and keep the cache entry.
        act("authUnitAction", "onCreateSave", "unitName=有用户");
        act("authUnitAction", "onCreateSave", "unitName=有子单位");
        act("authUnitAction", "onCreateSave", "unitName=子", "parentUnitId=0002");
        act("authUnitAction", "onCreateSave", "unitName=有用户组");
        act("authGroupAction", "onCreateSave", "unitId=0003", "groupName=组", "groupStatus=1");
        act("authUserAction", "onCreateSave", "userId=u1", "userName=张三", "userPassword=p", "unitId=0001");
        for (String unitId : new String[] {"0001", "0002", "0003"})
        {
            WebWorkAction action = act("authUnitAction", "onDelete", "unitId=" + unitId);
            assertEquals(Arrays.asList("单位己经被引用不能删除！"), action.getMessages());
            assertTrue(action.getLogs().isEmpty());
            assertNotNull(dictionary("DIC_CASCADE_UNITS").get(unitId));
        }
        assertEquals("未指定要删除的单位ID", act("authUnitAction", "onDelete").getMessages().get(0));
        // An empty unitId is treated the same as a missing one.
        assertEquals("未指定要修改的单位ID", act("authUnitAction", "onModifyInit", "unitId=").getMessages().get(0));
    }
}
