/*
 * Robolectric tests of the model's storage across sign-ins. They check that contacts, talks and
 * messages live in each user's own database, and that unread counts agree between talks, messages
 * and contacts. They also check that logout clears the stored user and the session cookie, and
 * that preferences are kept per user. signIn sets User.current, store writes a linked contact,
 * talk and unread message, and signOut runs after every test.
 */
package com.cybevik.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cybevik.api.ApiClient;
import com.cybevik.db.UserStore;
import com.cybevik.stats.PrefsStore;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Talk's caches and unread total are static and outlive a test, so each one is reset here to
     * keep one test's counts out of the next.
     */
    @After
    public void signOut() {
        User.logout();
        Talk.clearAll();
        Talk.clearDialogList();
        Talk.totalUnreadCount = -1;
    }

    private static User signIn(int id) {
        User user = new User();
        user.id = id;
        user.emName = "em" + id;
        User.current(user);
        return user;
    }

    private static Talk talk(int id, int toId, int unread) {
        Talk talk = new Talk();
        talk.id = id;
        talk.toId = toId;
        talk.unreadCount = unread;
        talk.lastActive = (int) (System.currentTimeMillis() / 1000);
        return talk;
    }

    private static void store(int contactId, int dialogId, int unread) {
        Contact contact = new Contact();
        contact.id = contactId;
        contact.name = "Ann";
        contact.emName = "em" + contactId;
        contact.unreadCount = unread;
        contact.lastContent = "hey";
        assertTrue(contact.insert());
        assertTrue(talk(dialogId, contactId, 0).insert());
        Message message = new Message();
        message.svrId = 5;
        message.dialogId = dialogId;
        message.content = "hi";
        // The message starts unread, so a later clearUnread can be seen turning it READ.
        message.status = Message.MessageStatus.UNREAD.ordinal();
        assertTrue(message.insert());
    }

    @Test
    public void contactsTalksAndMessagesLiveInTheUsersOwnDatabase() {
        signIn(7);
        store(42, 100, 0);
        assertEquals("Ann", Contact.fetchByEmName("em42").getName());
        assertEquals("Ann", Talk.fetchByToId(42).getName());
        assertEquals("hi", Message.fetchByDialog(100, 0, 10).get(0).content);

        User.logout();
        signIn(8);
        // After switching to user 8, contact 42 is not found, which shows the data is kept per
        // user.
        assertNull(Contact.fetch(42));
        User.logout();
        signIn(7);
        // Deleting the talk is expected to take its contact and the dialog's messages with it.
        Talk.fetchByToId(42).delete();
        assertNull(Talk.fetchByToId(42));
        assertNull(Contact.fetch(42));
        assertTrue(Message.fetchByDialog(100, 0, 10).isEmpty());
    }

    @Test
    public void unreadCountsStayRight() {
        signIn(7);
        Talk.fetchTalkList();
        store(42, 100, 2);
        Talk talk = Talk.get(100);
        // Two increments from zero must bring the total to 2 and make the stored unread count
        // agree.
        talk.incrementUnread();
        talk.incrementUnread();
        assertEquals(2, Talk.getTotalUnreadCount());
        assertEquals(2, Talk.storage().countUnreadMessages());

        Talk synced = talk(100, 42, 3);
        // Inserting talk 100 again with 3 unread replaces its count rather than adding to it: the
        // total becomes 3, not 5.
        synced.insert();
        assertEquals(3, Talk.getTotalUnreadCount());
        // Clearing unread zeroes the total and also marks the dialog's stored message READ.
        synced.clearUnread();
        assertEquals(0, Talk.getTotalUnreadCount());
        assertEquals(Message.MessageStatus.READ.ordinal(), Message.fetchByDialog(100, 0, 10).get(0).status);

        // Only the named column changes: the contact's unread count of 2 and last content "hey"
        // stay as stored.
        Contact.storage().updateField(42, "name", "Bea");
        Contact contact = Contact.fetch(42);
        assertEquals("Bea", contact.name);
        assertEquals(2, contact.unreadCount);
        assertEquals("hey", contact.lastContent);
    }

    @Test
    public void signedInUserIsKeptUntilLogoutClearsItAndTheSession() {
        signIn(7);
        assertEquals("em7", UserStore.loadUser().emName);
        // A session cookie is added so the test can show that logout empties the cookie store too.
        ApiClient.getCookieStore(RuntimeEnvironment.getApplication()).addCookie(new BasicClientCookie("sid", "s1"));

        User.logout();
        assertNull(User.current());
        assertNull(UserStore.loadUser());
        assertTrue(ApiClient.getCookieStore(RuntimeEnvironment.getApplication()).getCookies().isEmpty());
    }

    @Test
    public void preferencesAreKeptPerUser() {
        signIn(7);
        PrefsStore.setNotifyEnabled(false);
        PrefsStore.setUnreadMeetCount(3);
        PrefsStore.setUnreadCount(2);
        assertEquals(3, PrefsStore.getUnreadMeetCount());
        assertEquals(2, PrefsStore.getUnreadCount());

        signIn(8);
        // User 8 sees the defaults, with notifications on and a zero count, and going back to user
        // 7 brings back the setting turned off before.
        assertTrue(PrefsStore.isNotifyEnabled());
        assertEquals(0, PrefsStore.getUnreadMeetCount());
        signIn(7);
        assertFalse(PrefsStore.isNotifyEnabled());
    }
}
