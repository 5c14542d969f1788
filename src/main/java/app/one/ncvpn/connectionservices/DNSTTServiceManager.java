package app.one.ncvpn.connectionservices;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import app.one.ncvpn.ServiceManagerModule;
import app.one.ncvpn.ConfigProvider;

import logging.Logger;
import utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DNSTTServiceManager extends Service {

    private static final String TAG = DNSTTServiceManager.class.getSimpleName();
    /**
     * Set to the running service on every start command.
     */
    public static Context instance;
    public static PowerManager.WakeLock wakeLock;
    private static Process process;
    private static File libFile;
    private Thread sshThread;
    private SSHManager sshManager;

    /**
     * Runs each ps variant in turn and returns the pid from the first output line that contains
     * the name: column 1, or column 0 when column 1 is not a number. For example, "u0_a1 1234 1
     * ... libdnstt" gives 1234. A result of -1 means no variant's output contained the name; a
     * failure to run ps propagates as IOException.
     */
    public static int findPid(String name) throws IOException {
        String[] psCommands = {"ps -ef", "ps -A", "toolbox ps"};
        for (String psCommand : psCommands) {
            Process p = Runtime.getRuntime().exec(psCommand);
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = r.readLine()) != null) {
                // Header rows are skipped, so the column titles are never taken for a match.
                if (line.contains("PID")) continue;

                if (line.contains(name)) {
                    String[] spaceSeparated = line.split("\\s+");
                    try {
                        return Integer.parseInt(spaceSeparated[1]);
                    } catch (NumberFormatException nbe) {
                        return Integer.parseInt(spaceSeparated[0]);
                    } finally {
                        try {
                            // The ps process is destroyed whether parsing returns normally or
                            // throws.
                            p.destroy();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
            p.destroy();
        }
        return -1;
    }

    /**
     * Looks up the pid by the file's name and, while the process is still found, runs killall by
     * name and by canonical path in plain, busybox and toolbox forms, then kill on the pid,
     * waiting one second per round. It returns -1 once the process is gone and throws after five
     * rounds. A process that dies during round three is seen as gone at the lookup that opens
     * round four.
     */
    public static int killProcess(File pidFile, String signal) throws Exception {
        int max_tries = 5;
        int tries = 0;

        do {
            int pid = DNSTTServiceManager.findPid(pidFile.getName());
            if (pid == -1) return pid;
            tries++;

            String strpid = String.valueOf(pid);

            // Each form is tried and its failures are ignored, so a round continues even when a
            // command cannot run.
            String[] killCmds = {"", "busybox ", "toolbox "};
            for (String killCmd : killCmds) {
                try {
                    Runtime.getRuntime().exec(killCmd + "killall " + signal + " " + pidFile.getName()).waitFor();
                } catch (IOException | InterruptedException ignored) {
                }
                try {
                    Runtime.getRuntime().exec(killCmd + "killall " + signal + " " + pidFile.getCanonicalPath()).waitFor();
                } catch (IOException | InterruptedException ignored) {
                }
            }

            DNSTTServiceManager.sendKillSignal(strpid, signal);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }

        }
        while (tries < max_tries);
        // Reached only when the pid was still found at the start of all five rounds.
        throw new Exception("Cannot kill: " + pidFile.getAbsolutePath());
    }

    public static void killForcefully(File pidFile) throws Exception {
        // Signal -9 is SIGKILL, which the process cannot catch or ignore.
        killProcess(pidFile, "-9");
    }

    public static void sendKillSignal(String strpid, String signal) {

        String[] killCmds = {"", "toolbox ", "busybox "};
        for (String killCmd : killCmds) {
            try {
                Runtime.getRuntime().exec(killCmd + "kill " + signal + " " + strpid).waitFor();
            } catch (IOException | InterruptedException ignored) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DNSTTServiceManager.instance = DNSTTServiceManager.this;
        // A null intent or action, as on a sticky restart, does nothing but return START_STICKY.
        if(intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("START_SERVER")) {
                // The wake lock is created and held only when it is enabled in settings.
                if (ConfigProvider.isWakelockEnabled()) {
                    try {
                        wakeLock = ((PowerManager) this.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AppPrefsLite::WakeLock");
                        wakeLock.acquire();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The flag is set before the binary and the SSH thread start, and it stays set
                // even if the binary fails to launch, because startDnsttProcess only logs its
                // errors.
                ServiceManagerModule.IS_SERVICE_RUNNING = true;
                Logger.d("Starting DNSTT....");
                startDnsttProcess();
                startSshThread();

            } else if (intent.getAction().equals("STOP_SERVER")) {
                // Order: start killing dnstt on its own thread, as its ps and kill rounds may take
                // seconds, stop this service, then stopSshThread clears the running flag and sets
                // stopRequested.
                new Thread(this::stopDnstt).start();
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                stopSelf();
                stopSshThread();
            }
        }
        return START_STICKY;
    }

    private void startDnsttProcess() {
        try {

            // Port 53 is appended to the configured resolver, so "x" becomes "x:53".
            String dnsttDns = ConfigProvider.getDnsttDns() + ":53";
            String dnsttKey = ConfigProvider.getDnsttKey();
            String dnsttNs = ConfigProvider.getDnsttNs();
            // The binary is extracted into the app's files directory; a null result aborts the
            // launch with an IOException that is only logged.
            libFile = FileUtils.extractBinary(this, "libdnstt", new File(this.getFilesDir(), "libdnstt"));
            if (libFile == null)
                throw new IOException("DNSTT lib no found!");
            Logger.d("Setting DNSTT configs...");
            // The public key and nameserver are passed unchanged, and the last argument is the
            // loopback address with port 9399.
            String[] cmd = {
                    libFile.getCanonicalPath(),
                    "-udp", dnsttDns,
                    "-pubkey", dnsttKey,
                    dnsttNs,
                    "127.0.0.1:9399"
            };
            Log.d(TAG, " -udp "  + dnsttDns + " -pubkey " + dnsttKey + " " + dnsttNs + " 127.0.0.1:9399");


            // dnstt's output and errors are read and dropped, so a full pipe never blocks it.
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            InputStream output = process.getInputStream();
            new Thread(() -> {
                try {
                    while (output.read(new byte[4096]) != -1) ;
                } catch (IOException ignored) {
                }
            }).start();
        } catch (IOException e) {
            Logger.d("DNSTT service error: " +e);
            e.printStackTrace();
        }
    }


    private void startSshThread() {
        // The shared flag is cleared before a fresh SSHManager runs, so the value set by an
        // earlier stop does not carry into this run.
        SSHManager.stopRequested = false;
        sshManager = new SSHManager();
        sshThread = new Thread(sshManager);
        sshThread.start();
    }

    private void stopDnstt() {
        try {
            // Destroying the Process handle comes first. killForcefully then searches by the
            // binary's name for any process left, and its failure is ignored so that the fields
            // are still cleared.
            if (process != null) {
                process.destroy();
            }
            try {
                if (libFile != null) killForcefully(libFile);
            } catch (Exception ignore) {
            }
            // Both statics are cleared, so a later stop does nothing until a new start sets them
            // again.
            process = null;
            libFile = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void stopSshThread() {
        // The running flag and stopRequested change before the new SSHManager starts, so that
        // thread sees the stop already requested.
        ServiceManagerModule.IS_SERVICE_RUNNING = false;
        SSHManager.stopRequested = true;
        sshManager = new SSHManager();
        sshThread = new Thread(sshManager);
        sshThread.start();

    }


}
