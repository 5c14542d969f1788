/*
 * Each run, meant for its own thread, either connects or disconnects depending on the shared stop
 * flag, and the one session is kept in a static field shared between runs.
 */
package app.one.ncvpn.connectionservices;

import app.one.ncvpn.ConfigProvider;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import logging.Logger;

/**
 * Opens the SSH session with the settings' user and password through the dnstt tunnel on
 * 127.0.0.1:9399, or, when stopRequested is set, closes the open one.
 */
public class SSHManager implements Runnable {

    /**
     * Volatile so that a stop set on another thread is seen by a connect that is already running.
     */
    public static volatile boolean stopRequested;
    private static Session session;

    @Override
    public void run() {
        if (stopRequested) {
            closeSession();
            return;
        }
        try {
            Session newSession = new JSch().getSession(ConfigProvider.getSshUser(), "127.0.0.1", 9399);
            newSession.setPassword(ConfigProvider.getSshPassword());
            newSession.setConfig("StrictHostKeyChecking", "no");
            // Blocks for up to 30 seconds; a stop run during that time finds no session yet, so
            // the flag is checked again below to close this one.
            newSession.connect(30000);
            session = newSession;
            Logger.d("SSH connected");
            if (stopRequested) {
                closeSession();
            }
        } catch (JSchException e) {
            Logger.d("SSH error: " + e.getMessage());
        }
    }

    private static synchronized void closeSession() {
        if (session != null) {
            session.disconnect();
            session = null;
            Logger.d("SSH disconnected");
        }
    }
}
