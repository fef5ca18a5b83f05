/*
 * Backs up and restores the user database through Android's key-value backup, as one entity keyed
 * "userdata". onCreate builds the key-to-path map. onBackup reads the previous state, sends the
 * file only when its timestamp has changed, and always writes a new state. onRestore writes each
 * received entity to its mapped path, then writes the state in the same format, so the next backup
 * compares against the restored file.
 */
package com.galnemex.tcgbase;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MainBackupAgent extends BackupAgent
{
    //----------------------------------------------------------------------------------------------

    public MainBackupAgent()
    {
        Log.i("TCGBackup", "MainBackupAgent initialized");
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        PackageManager pm = getPackageManager();

        ApplicationInfo info = null;
        try {
            // The package's data directory is looked up here. On NameNotFoundException info stays
            // null and the map stays empty, so backup and restore then handle no files.
            info = pm.getApplicationInfo("com.galnemex.tcgbase", 0);
        } catch(PackageManager.NameNotFoundException e) {}

        Log.i("TCGBackup", String.format("pkg: %s with: %s", "com.galnemex.tcgbase", info));

        _entries = new HashMap<String, String>();
        if(info != null) {
            // The parts are joined with no separators, so the raw-directory value must supply the
            // slashes around it.
            String userDbPath = String.format("%s%s%s", info.dataDir, AppConfig.getRawDirectory(), AppConfig.getUserDbName());
            _entries.put("userdata", userDbPath);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException
    {
        // State format: an unsigned short entry count, then for each entry a UTF key and a long
        // last-modified time, as written below.
        FileInputStream instream = new FileInputStream(oldState.getFileDescriptor());

        DataInputStream in = new DataInputStream(instream);

        // dirty starts true, so if the old state cannot be read (for one, readUnsignedShort
        // throwing EOFException on an empty state) the catch leaves it set and the file is sent.
        boolean dirty = true;

        try
        {
            int stateEntryCount = in.readUnsignedShort();
            int compareEntrys = 0;
            boolean entryDirty = false;
            for(; compareEntrys < stateEntryCount; compareEntrys++)
            {
                String fileName = in.readUTF();
                long lastModified = in.readLong();
                entryDirty = true;

                if(_entries.containsKey(fileName))
                {
                    String filePath = _entries.get(fileName);
                    File file = new File(filePath);
                    // An entry counts as clean only if its key is known and the file still exists
                    // with the saved timestamp. The first dirty entry ends the loop.
                    if(file.exists() && file.lastModified() == lastModified) {
                        entryDirty = false;
                    }
                }

                if(entryDirty) {
                    break;
                }
            }
            // The run is clean only when every saved entry matched and there were as many as the
            // map holds. One saved "userdata" entry with an unchanged time gives compareEntrys 1
            // == size 1 and entryDirty false. A break at the first entry leaves compareEntrys 0,
            // so dirty stays true.
            if(compareEntrys == _entries.size()) {
                dirty = entryDirty;
            }
        } catch(IOException e) {}

        // The new state is written on every run, so a clean run still leaves the state that the
        // next run compares with; data is sent only when dirty.
        FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
        DataOutputStream out = new DataOutputStream(outstream);
        out.writeShort(_entries.size());
        for(Map.Entry<String, String> entry : _entries.entrySet())
        {
            String key = entry.getKey();
            String filePath = entry.getValue();

            // A missing file is recorded with time 0, so its later appearance reads as a change.
            long modified = 0;
            File file = new File(filePath);
            if(file.exists()) {
                modified = file.lastModified();
            }
            if(dirty && file.exists()) {
                InputStream fileInput = new FileInputStream(file);
                // The whole file is sent as one entity, so its length must fit in an int.
                int size = (int)file.length();
                data.writeEntityHeader(key, size);

                byte[] buffer = new byte[(int)file.length()];
                fileInput.read(buffer);

                fileInput.close();
                data.writeEntityData(buffer, size);
            } else if(dirty) {
                 // A missing file is sent as an empty entity, which onRestore skips.
                 data.writeEntityHeader(key, 0);
            }

            out.writeUTF(key);
            out.writeLong(modified);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException
    {
        while(data.readNextHeader())
        {
            String key = data.getKey();
            int dataSize = data.getDataSize();
            // Empty entities and keys not in the map are skipped.
            if(dataSize > 0) {
                if(_entries.containsKey(key))
                {
                    String outFileName = _entries.get(key);
                    byte[] dataBuf = new byte[dataSize];
                    data.readEntityData(dataBuf, 0, dataSize);

                    File backtodisk = new File(outFileName);
                    if(backtodisk.exists()) {
                        backtodisk.delete();
                    }

                    // Parent directories are created so a restore into a fresh install can place
                    // the file. If createNewFile still fails, the entity is logged and dropped.
                    String parentPath = backtodisk.getParent();
                    if(parentPath != null) {
                        new File(parentPath).mkdirs();
                    }

                    boolean created = backtodisk.createNewFile();
                    if(created) {
                        try(BufferedOutputStream fileOutput = new BufferedOutputStream(new FileOutputStream(backtodisk))) {
                            fileOutput.write(dataBuf);
                            fileOutput.flush();
                        }
                    } else {
                        Log.e("Backup", String.format("Failed to restore file: %s", outFileName));
                    }
                }
            }
        }

        // The new state records the restored file's current time, so the next onBackup finds it
        // unchanged.
        FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
        DataOutputStream out = new DataOutputStream(outstream);
        out.writeShort(_entries.size());
        for(Map.Entry<String, String> i : _entries.entrySet())
        {
            String key = i.getKey();
            String filePath = i.getValue();
            long modified = 0;
            File file = new File(filePath);
            if(file.exists()) {
                modified = file.lastModified();
            }

            out.writeUTF(key);
            out.writeLong(modified);
        }
    }

    //----------------------------------------------------------------------------------------------

    private Map<String, String> _entries;
}
