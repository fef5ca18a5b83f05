package com.galnemex.tcgbase;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The image server that ImageLoader fetches full card images from: each name is downloaded from
 * the base URL kept as the "image_server_url" setting of the app's preferences. It is available
 * while the device is connected.
 */
public class DriveClient implements ImageLoader.ImageSource {
    private volatile boolean available = false;

    public DriveClient(Context context) {
    }

    /**
     * Follows connectivity from AppConfig, which must be initialised first.
     */
    public void register() {
        AppConfig.getInstance().addConnectivityListener(new AppConfig.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(boolean connected) {
                available = connected;
            }
        });
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    /**
     * Returns null without a server setting, on any error, or when the server has no such file.
     */
    @Override
    public ByteArrayOutputStream fetch(String name) {
        String baseUrl = AppConfig.getInstance().getPreferences().getString("image_server_url", null);
        if (baseUrl == null || baseUrl.isEmpty()) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + name).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            InputStream input = connection.getInputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            input.close();
            return buffer;
        } catch (IOException e) {
            Debug.log(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
