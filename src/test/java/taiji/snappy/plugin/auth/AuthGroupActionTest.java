/*
 * Drives the group actions through the host runner inherited from AuthTestBase. It checks the
 * returned pages, logs and messages, and the pooled DIC_GROUPS and DIC_UNITS dictionaries. Each
 * test starts on a new database, so IDs are predictable: units are numbered 0001, 0002 in creation
 * order. The expected group IDs are 32 characters long: the unit ID, then zero padding, then a
 * counter kept separately for each unit.
 */
package taiji.snappy.plugin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import taiji.snappy.host.HostMain;
import taiji.snappy.web.dictionary.Dictionary;
import taiji.snappy.web.pagination.WebPagination;
import taiji.snappy.webcore.service.WebWorkAction;

/** User groups: query, create, modify, delete, a unit's check list and group numbering. */
public class AuthGroupActionTest extends AuthTestBase
{
    /** Units 0001 (groups 甲 and 乙) and 0002 (group 丙). */
    private void twoUnitsWithGroups() throws Exception
    {
        // Neither unit names a parent, so they get the top-level IDs 0001 and 0002 that the group
        // calls below depend on.
        act("authUnitAction", "onCreateSave", "unitName=总部");
        act("authUnitAction", "onCreateSave", "unitName=分部");
        act("authGroupAction", "onCreateSave", "unitId=0001", "groupName=甲", "groupStatus=1");
        act("authGroupAction", "onCreateSave", "unitId=0001", "groupName=乙", "groupStatus=1");
        act("authGroupAction", "onCreateSave", "unitId=0002", "groupName=丙", "groupStatus=1");
    }

    @Test
    public void queryByUnit() throws Exception
    {
        twoUnitsWithGroups();
        // Filtering by unit 0002 leaves only its single group, while the unfiltered query returns
        // all three groups.
        WebPagination page = (WebPagination) run("authGroupAction", "onQuery", "unitId=0002").returned;
        assertEquals(1, page.getTotalRows());
        assertEquals("丙", page.getRows().get(0).getString("groupName"));
        assertEquals(3, ((WebPagination) run("authGroupAction", "onQuery").returned).getTotalRows());
    }

    @Test
    public void createNumbersWithinTheUnit() throws Exception
    {
        act("authUnitAction", "onCreateSave", "unitName=总部");
        act("authUnitAction", "onCreateSave", "unitName=分部", "parentUnitId=0001");
        WebWorkAction first = act("authGroupAction", "onCreateSave", "unitId=0001", "groupName=甲", "groupStatus=1");
        // The log names the group by its ID and name, and GROUP is the ID that the first group of
        // unit 0001 receives.
        assertEquals(Arrays.asList("添加用户组“" + GROUP + "(甲)”"), first.getLogs());
        // The second group in 0001 raises that unit's counter to 2. The first group of sub-unit
        // 00010001 starts its own counter at 1 after the longer unit prefix, with fewer padding
        // zeros.
        assertEquals("00010000000000000000000000000002", act("authGroupAction", "onCreateSave", "unitId=0001",
                "groupName=乙", "groupStatus=0").getValues().getStringValue("groupId"));
        assertEquals("00010001000000000000000000000001", act("authGroupAction", "onCreateSave", "unitId=00010001",
                "groupName=丙", "groupStatus=1").getValues().getStringValue("groupId"));

        assertEquals("甲", dictionary("DIC_GROUPS").get(GROUP).getLabel());
        // DIC_UNITS keeps each unit's groups as its children. Here 0001 holds its own two groups
        // but not the group of 00010001, and the group saved with groupStatus=0 carries flag 0.
        Dictionary groups = dictionary("DIC_UNITS").getChilds("0001");
        assertEquals(2, groups.size());
        assertEquals(0, groups.get("00010000000000000000000000000002").getFlag());
    }

    @Test
    public void modifyShowsAndSavesTheGroup() throws Exception
    {
        standardData();
        WebWorkAction init = act("authGroupAction", "onModifyInit", "groupId=" + GROUP);
        assertEquals("管理组", init.getValues().getStringValue("groupName"));
        // The edit form locks the group ID, and an unknown ID sends the caller back to the "query"
        // result instead of a form.
        assertTrue(init.getFunction().getChanges().contains("element groupId displayonly=true"));
        assertEquals("query", run("authGroupAction", "onModifyInit", "groupId=nope").returned);

        // A rename has to reach both the flat group dictionary and the group's entry under its
        // unit in DIC_UNITS.
        act("authGroupAction", "onModifySave", "groupId=" + GROUP, "groupName=新组");
        assertEquals("新组", dictionary("DIC_GROUPS").get(GROUP).getLabel());
        assertEquals("新组", dictionary("DIC_UNITS").getChilds("0001").get(GROUP).getLabel());
    }

    @Test
    public void deleteOnlyAnEmptyGroup() throws Exception
    {
        standardData();
        // standardData puts user u1 in GROUP, so deletion is refused with a message and the cache
        // entry is kept.
        WebWorkAction refused = act("authGroupAction", "onDelete", "groupId=" + GROUP);
        assertEquals(Arrays.asList("用户组己经被使用不能删除！"), refused.getMessages());
        assertNotNull(dictionary("DIC_GROUPS").get(GROUP));
        assertEquals("未指定要删除的用户组ID", act("authGroupAction", "onDelete").getMessages().get(0));
        assertEquals("未指定要修改的用户组ID", act("authGroupAction", "onModifyInit").getMessages().get(0));

        // Deleting the group's only member makes it deletable, after which it disappears from both
        // dictionaries.
        act("authUserAction", "onDelete", "userId=u1");
        assertEquals(Arrays.asList("删除用户组“" + GROUP + "”"), act("authGroupAction", "onDelete", "groupId=" + GROUP).getLogs());
        assertNull(dictionary("DIC_GROUPS").get(GROUP));
        assertEquals(0, dictionary("DIC_UNITS").getChilds("0001").size());
    }

    @Test
    public void unitGroupsCheckList() throws Exception
    {
        twoUnitsWithGroups();

        // With name=g and selected=true, the value g gets the unit's two group IDs joined by "|".
        // The request attribute GROUPS holds only those two groups, and a single check-list change
        // binds g to GROUPS.
        HostMain.Outcome outcome = run("authGroupAction", "unitGroups", "unitId=0001", "name=g",
                "selected=true");
        assertEquals(GROUP + "|00010000000000000000000000000002", outcome.action.getValues().getStringValue("g"));
        assertEquals(2, ((Dictionary) outcome.request.getAttribute("GROUPS")).size());
        assertEquals(Arrays.asList("check g from GROUPS"), outcome.action.getFunction().getChanges());

        // An unknown unit selects nothing. With no parameters at all, nothing is selected either,
        // and GROUPS holds all three groups.
        outcome = run("authGroupAction", "unitGroups", "unitId=0009", "selected=true");
        assertNull(outcome.action.getValues().getObject("groupId"));

        outcome = run("authGroupAction", "unitGroups");
        assertNull(outcome.action.getValues().getObject("groupId"));
        assertEquals(3, ((Dictionary) outcome.request.getAttribute("GROUPS")).size());
    }
}
