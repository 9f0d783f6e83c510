/*
 * Drives the sect tab of the main screen for three kinds of user: a guest, a signed-in user
 * without a sect, and a user who has just created one. For each user it checks which screen every
 * row, button and the nickname opens. Each check goes through opens, which clicks the view, takes
 * the started activity and finishes it, so a loop can check row after row from the same tab. After
 * a click, static fields on the opened activity show what the tab handed over.
 */
package com.ixrario;

import android.app.Activity;

import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.ui.activity.DetailActivity;
import com.ixrario.ui.activity.LoginActivity;
import com.ixrario.ui.activity.MembersActivity;
import com.ixrario.ui.activity.MsgsListActivity;
import com.ixrario.ui.activity.PrivateActivity;
import com.ixrario.ui.activity.SectChatActivity;
import com.ixrario.ui.activity.SectNoticeActivity;
import com.ixrario.ui.activity.SectRuleActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SectTabTest extends AppTestBase {

    /** Clicks a view of the sect tab, checks what it opened and closes that again. */
    <T extends Activity> T opens(int id, Class<T> type) throws InterruptedException {
        click(main, id);
        T screen = next(main, type);
        // Finishing before returning lets the next row be clicked from the tab; the caller can
        // still read the returned screen's views and static fields.
        screen.finish();
        return screen;
    }

    @Test
    public void guestRowsGoToLogIn() throws Exception {
        click(main, R.id.main_tab_sect);
        // A guest is shown as 游客 instead of a nickname.
        assertEquals("游客", text(main, R.id.sect_nickname_textview));
        for (int row : new int[] {R.id.sect_chat_layout, R.id.sect_msg_layout, R.id.mp_screate_row, R.id.mp_mcl_row}) {
            opens(row, LoginActivity.class);
        }
        opens(R.id.mp_rule_row, SectRuleActivity.class);
        opens(R.id.sect_join_sect_btn, SectNoticeActivity.class);
        // For a guest the nickname starts nothing, while a signed-in user's nickname opens
        // DetailActivity in user mode.
        click(main, R.id.sect_nickname_textview);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void userWithoutSectGoesToSectNotice() throws Exception {
        String me = signIn("13800138000", "123456");
        click(main, R.id.main_tab_sect);
        // Without a sect the logo stays hidden; it is shown once a sect exists.
        assertFalse(main.findViewById(R.id.sect_logo_imageview).isShown());
        for (int row : new int[] {R.id.sect_chat_layout, R.id.mp_screate_row, R.id.mp_mcl_row, R.id.sect_join_sect_btn}) {
            opens(row, SectNoticeActivity.class);
        }
        opens(R.id.sect_msg_layout, PrivateActivity.class);
        opens(R.id.sect_nickname_textview, DetailActivity.class);
        assertTrue(DetailActivity.sUserMode);
        assertEquals(me, DetailActivity.sUserID);
    }

    @Test
    public void memberRowsOpenTheSect() throws Exception {
        signIn("13800138000", "123456");
        // createSect leaves the user as head of a new sect, and the id stored locally is what each
        // row must hand on.
        SectTest.createSect(main, "龙门");
        String sect = GUMyUserInfo.getInstance().getSectID();
        opens(R.id.sect_chat_layout, SectChatActivity.class);
        assertEquals(sect, SectChatActivity.sSectID);
        opens(R.id.mp_screate_row, MsgsListActivity.class);
        assertTrue(MsgsListActivity.sSectMode);
        assertEquals(sect, MsgsListActivity.sSectID);
        MembersActivity members = opens(R.id.mp_mcl_row, MembersActivity.class);
        // The members screen is titled with the sect's name.
        assertEquals("龙门", text(members, R.id.mid));
    }
}
