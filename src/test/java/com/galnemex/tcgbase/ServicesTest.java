/*
 * Exercises three host-facing services under Robolectric: MessagingService turning push messages
 * into notifications, MainBackupAgent backing up and restoring raw/user.db under the key
 * "userdata", and NetworkTimeClient asking NTP servers for the time. The backup test chains its
 * calls so that each backup reads the state file that the previous backup or restore wrote. It
 * expects data to be sent only when that recorded state differs. The time tests store the server
 * list in the app's preferences before building the client, and then wait on the future it
 * returns.
 */
package com.galnemex.tcgbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

/**
 * The parts that a host calls: push messages, backup and restore, and network time.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Test
    public void pushMessageWithNotificationPostsOneThatOpensMainActivity() {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        NotificationManager manager = service.getSystemService(NotificationManager.class);

        // A message without a notification part must post nothing; checking this first means the
        // later count of one comes from the second message alone.
        service.onMessageReceived(new RemoteMessage(null));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("New set", "Twelve new cards")));

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("New set", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Twelve new cards", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent is a PendingIntent, so its shadow is asked for the
        // Intent it wraps, whose component must be MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * MODE_CREATE is added so that state files that do not exist yet, such as the empty "old"
     * state, open as new empty files instead of failing.
     */
    private static ParcelFileDescriptor open(File file, int mode) throws IOException {
        return ParcelFileDescriptor.open(file, mode | ParcelFileDescriptor.MODE_CREATE);
    }

    @Test
    public void backupSendsUserDbOnceAndRestoreWritesItBack() throws Exception {
        MainBackupAgent agent = Robolectric.buildBackupAgent(MainBackupAgent.class).create().get();
        // The agent is expected to read user.db from raw/ under the app's data directory, so the
        // test creates that folder and fills the file with known bytes.
        File userDb = new File(agent.getApplicationInfo().dataDir + "/raw/user.db");
        userDb.getParentFile().mkdirs();
        byte[] content = "user data bytes".getBytes("UTF-8");
        Files.write(userDb.toPath(), content);

        File dir = Files.createTempDirectory("backup").toFile();
        File emptyState = new File(dir, "old");
        File firstState = new File(dir, "first");
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        // With an empty old state nothing has been recorded yet, so the file must be sent, and the
        // new state written to firstState serves as the old state of the next backup.
        agent.onBackup(open(emptyState, ParcelFileDescriptor.MODE_READ_ONLY), output,
                open(firstState, ParcelFileDescriptor.MODE_WRITE_ONLY));

        List<BackupDataEntity> sent = ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities();
        assertEquals(1, sent.size());
        assertEquals("userdata", sent.get(0).key());
        assertArrayEquals(content, sent.get(0).data());

        // Unchanged since the recorded state: nothing is sent again.
        BackupDataOutput second = BackupDataOutputFactory.newInstance();
        agent.onBackup(open(firstState, ParcelFileDescriptor.MODE_READ_ONLY), second,
                open(new File(dir, "second"), ParcelFileDescriptor.MODE_WRITE_ONLY));
        assertEquals(0, ((ShadowBackupDataOutput) Shadow.extract(second)).getEntities().size());

        // Deleting the file first shows that the restore writes the bytes back rather than leaving
        // the old file in place.
        userDb.delete();
        BackupDataInput input = BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("userdata", content)).build();
        File restoredState = new File(dir, "restored");
        agent.onRestore(input, 1, open(restoredState, ParcelFileDescriptor.MODE_WRITE_ONLY));

        assertArrayEquals(content, Files.readAllBytes(userDb.toPath()));
        // The state written by the restore marks the restored file as already backed up.
        BackupDataOutput afterRestore = BackupDataOutputFactory.newInstance();
        agent.onBackup(open(restoredState, ParcelFileDescriptor.MODE_READ_ONLY), afterRestore,
                open(new File(dir, "third"), ParcelFileDescriptor.MODE_WRITE_ONLY));
        assertEquals(0, ((ShadowBackupDataOutput) Shadow.extract(afterRestore)).getEntities().size());
    }

    private static void setNtpServers(String names) {
        // commit() writes synchronously, so a client built right after this call already sees the
        // new server list under "ntp_servers".
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString("ntp_servers", names).commit();
    }

    @Test
    public void networkTimeIsTheResponderTransmitTimeAfterALostReply() throws Exception {
        final long serverTime = 1700000000123L;
        try (DatagramSocket responder = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"))) {
            Thread thread = new Thread(() -> {
                try {
                    // 48 bytes is the size of a basic NTP packet; the same buffer is used for both
                    // receives, so the reply echoes the transmit time of the second request only.
                    DatagramPacket request = new DatagramPacket(new byte[48], 48);
                    // The first request's reply is lost; the client asks again.
                    responder.receive(request);
                    responder.receive(request);
                    ByteBuffer reply = ByteBuffer.allocate(48);
                    reply.put(0, (byte) 0x1c); // version 3, server mode
                    // The originate time echoes the request's transmit time, as the client checks.
                    reply.putLong(24, ByteBuffer.wrap(request.getData()).getLong(40));
                    // The transmit timestamp sits at byte offset 40; the test expects the client
                    // to return exactly these milliseconds, 1700000000123, with no correction for
                    // delay.
                    reply.putLong(40, TimeStamp.getNtpTime(serverTime).ntpValue());
                    responder.send(new DatagramPacket(reply.array(), 48, request.getSocketAddress()));
                } catch (IOException ignored) {
                }
            });
            thread.start();

            setNtpServers("127.0.0.1");
            // get waits at most 10 seconds; if no value comes, it throws a TimeoutException and
            // the test fails.
            long time = new NetworkTimeClient(RuntimeEnvironment.getApplication()).getTime().get(10, TimeUnit.SECONDS);

            assertEquals(serverTime, time);
        }
    }

    @Test
    public void networkTimeIsZeroWhenNoServerResolves() throws Exception {
        // Names under the reserved .invalid top-level domain never resolve, so the client must
        // finish with 0 rather than throw; the 30-second wait allows for slow name lookups.
        setNtpServers("ntp.invalid");
        long time = new NetworkTimeClient(RuntimeEnvironment.getApplication()).getTime().get(30, TimeUnit.SECONDS);
        assertEquals(0L, time);
    }
}
