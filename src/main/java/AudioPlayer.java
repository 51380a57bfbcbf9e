/*
 * Plays a looping MIDI background track, runs a screen's topic loading on a worker thread, and
 * keeps string settings in record stores behind an in-memory cache. Play and stop requests come in
 * through synchronized methods. If no worker is running, they start a thread with that command;
 * otherwise the request is queued in pendingCommands. When a worker ends, it takes only the newest
 * queued command, clears the queue and starts a fresh thread for it. Each setting has its own
 * record store named by its key, which holds one UTF string in record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AudioPlayer implements Runnable, PlayerListener {
    
    private GameCanvas mainScreen;
    private HelpCanvas helpScreen;
    /**
     * Maps each setting key to the value last loaded or saved; a key whose store could not be read
     * is cached as "" so the store is not opened again.
     */
    private Hashtable cache;
    private Player player;
    /**
     * Set on an unsupported content type, any exception while building the player, or an ERROR
     * event; nothing here clears it, so every later playMedia call returns at once.
     */
    private boolean failed;
    /**
     * Integer commands (100 play, 200 stop) queued while a worker is running; readers use only the
     * last element and then clear the whole vector.
     */
    private Vector pendingCommands;
    
    private boolean running;
    /**
     * Command code read by run: 100 starts playback, 200 stops it, 400 loads a topic.
     */
    private int command;
    
    static {
        // The result is discarded.
        "ali eve git cantani al yemegini ye".getBytes();
    }
    
    public AudioPlayer(GameCanvas mainScreen) {
        player = null;
        failed = false;
        pendingCommands = new Vector();
        running = false;
        command = 0;
        
        this.mainScreen = mainScreen;
        cache = new Hashtable();
    }
    
    /**
     * Chains with a null GameCanvas, so run's 400 case falls through to helpScreen.
     */
    public AudioPlayer(HelpCanvas helpScreen) {
        this((GameCanvas) null);
        this.helpScreen = helpScreen;
    }
    
    /**
     * A cache hit returns without touching storage; otherwise record 1 is read, and any IO or
     * record store error (for example, no store for this key) leaves value as "".
     */
    public final String loadSetting(String key) {
        if (cache.containsKey(key)) {
            return cache.get(key).toString();
        }
        
        String value = "";
        
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        
        try {
            rs = RecordStore.openRecordStore(key, false);
            byte[] b = rs.getRecord(1);
            bais = new ByteArrayInputStream(b);
            dis = new DataInputStream(bais);
            value = dis.readUTF();
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        
        cache.put(key, value);
        
        return value;
    }
    
    /**
     * An unchanged cached value skips the write; the cache is updated before writing, so it holds
     * the new value even if the write then fails.
     */
    public final void saveSetting(String key, String value) {
        if (cache.containsKey(key)) {
            String v = cache.get(key).toString();
            if (v.equals(value)) {
                return;
            }
        }
        
        cache.put(key, value);
        
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        
        try {
            rs = RecordStore.openRecordStore(key, true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(value);
            byte[] b = baos.toByteArray();
            // A freshly created store has no records, so addRecord makes the first one; later
            // saves overwrite record 1 in place.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }
    
    /**
     * Called on a worker thread; the first call builds and prepares the player, and later calls
     * only act on the queue and start it.
     */
    private void playMedia(String filename, String contentType) {
        if (failed) {
            return;
        }
        
        if (player == null) {
            try {
                // A null protocol asks for every supported content type; if the requested type is
                // not listed, playback is given up for good.
                String[] supportedContentTypes = Manager.getSupportedContentTypes(null);
                
                boolean valid = false;
                for (int i = 0; i < supportedContentTypes.length; i++) {
                    if (supportedContentTypes[i].equals(contentType)) {
                        valid = true;
                        break;
                    }
                }
                
                if (!valid) {
                    failed = true;
                    return;
                }
                
                player = Manager.createPlayer(getClass().getResourceAsStream(filename), contentType);
                
                player.addPlayerListener(this);
                
                player.realize();
                // Busy-waits for the state change, but also stops waiting once playerUpdate sets
                // failed on an error.
                while (player.getState() != Player.REALIZED && !failed) {
                    Thread.yield();
                }
                
                player.prefetch();
                while (player.getState() != Player.PREFETCHED && !failed) {
                    Thread.yield();
                }
                
                // A loop count of -1 repeats the track without end.
                player.setLoopCount(-1);
            } catch (Exception e) {
                failed = true;
            }
        }
        
        // Requests queued while the player was being prepared are settled here, newest first: with
        // queue [100, 200] the command is 200, so playback stops and start is skipped. Clearing
        // the queue also keeps run from starting another thread for them.
        if (pendingCommands.size() != 0) {
            int command;
            synchronized (this) {
                command = ((Integer) pendingCommands.elementAt(pendingCommands.size() - 1)).intValue();
                pendingCommands.removeAllElements();
            }
            if (command == 200) {
                try {
                    if (player.getState() == Player.STARTED) {
                        player.stop();
                    }
                } catch (Exception e) {
                }
                return;
            }
        }
        
        try {
            // Starts only from PREFETCHED, so a player that is already STARTED is left as it is.
            if (player.getState() == Player.PREFETCHED) {
                player.start();
            }
        } catch (Exception e) {
        }
    }
    
    public final synchronized void startPlayback() {
        if (!running) {
            command = 100;
            running = true;
            new Thread(this).start();
        } else {
            // A play request is dropped only when the running worker is already playing and
            // nothing is queued after it.
            if (command != 100 || pendingCommands.size() != 0) {
                pendingCommands.addElement(new Integer(100));
            }
        }
    }
    
    /**
     * While a worker runs, a stop is always queued, even if the same command is already being
     * carried out.
     */
    public final synchronized void stopPlayback() {
        if (!running) {
            command = 200;
            running = true;
            new Thread(this).start();
        } else {
            pendingCommands.addElement(new Integer(200));
        }
    }
    
    /**
     * Sets command without taking the lock; the new thread's run marks running itself.
     */
    public final void loadTopicInBackground() {
        command = 400;
    
        new Thread(this).start();
    }
    
    public final void run() {
        running = true;
        
        switch (command) {
            case 100:
                playMedia("/background.mid", "audio/midi");
                break;
            case 200:
                // There is nothing to stop if the player was never built or playback has failed.
                if (!failed && player != null) {
                    try {
                        if (player.getState() == Player.STARTED) {
                            player.stop();
                        }
                    } catch (Exception e) {}
                }
                break;
            case 400:
                if (mainScreen != null) {
                    mainScreen.loadTopic();
                } else {
                    helpScreen.loadTopic();
                }
                break;
        }
        
        synchronized (this) {
            // A command that came while this thread ran is carried out by the next one.
            if (pendingCommands.size() != 0) {
                // Only the newest request is kept: queue [200, 100] gives command 100, and the 200
                // is dropped.
                command = ((Integer) pendingCommands.elementAt(pendingCommands.size() - 1)).intValue();
                pendingCommands.removeAllElements();
                new Thread(this).start();
                return;
            }
            running = false;
        }
    }
    
    
    /**
     * The event is compared by reference with the ERROR constant, and only this object's own
     * player can set failed.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (player == this.player && event == PlayerListener.ERROR) {
            failed = true;
        }
    }
    
}
