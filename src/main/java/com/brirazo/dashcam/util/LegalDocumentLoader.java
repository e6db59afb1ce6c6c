/*
 * Loads a legal text bundled in the app's assets. loadDocument fetches the AssetManager,
 * resolveFileName picks the file from the document type and a language code, and readAsset returns
 * its contents as a UTF-8 string. Type 1 is the privacy notice, type 2 is the licence, and any
 * other value gives the terms of use.
 */
package com.brirazo.dashcam.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class LegalDocumentLoader {
    private Context context;
    /**
     * Set by loadDocument and read by both private helpers, so they only work after that call.
     */
    private AssetManager assets;

    public LegalDocumentLoader(Context context) {
        this.context = context;
    }

    /**
     * Reads 2048 characters at a time until the end of the stream; on any IOException the fixed
     * fallback text is returned instead.
     */
    private String readAsset(String fileName) {
        String result = "Contents of File Cannot be Read";
        try (final InputStream stream = assets.open(fileName)) {
            final int bufferSize = 1024 * 2;
            final char[] buffer = new char[bufferSize];
            final StringBuilder out = new StringBuilder();
            final Reader in = new InputStreamReader(stream, StandardCharsets.UTF_8);
            while (true) {
                int charRead = in.read(buffer, 0, buffer.length);
                if (charRead < 0) break;
                out.append(buffer, 0, charRead);
            }
            Logger.debugAlways("It worked!");
            result = out.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String resolveFileName(int type, String language) {
        String directory = "html/tou";
        String uriPrefix = "TERMS_OF_USE_";
        switch (type) {
            case 2:
                directory = "html/licence";
                uriPrefix = "LICENCE_";
                break;
            case 1:
                directory = "html/privacy";
                uriPrefix = "DATA_PROTECTION_NOTICE_";
                break;
        }
        // Used when listing fails or when no file starts with the prefix plus the language.
        String defaultFileName = directory + "/" + uriPrefix + "en-US";

        try {
            for (String fileName : Objects.requireNonNull(assets.list(directory))) {
                // The first listed file whose name starts with the prefix and language wins; for
                // example, type 1 with "fr" matches a file beginning "DATA_PROTECTION_NOTICE_fr".
                if (fileName.startsWith(uriPrefix + language)) {
                    return directory + "/" + fileName;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return defaultFileName;
    }

    public String loadDocument(int type, String language) {
        assets = context.getAssets();

        String fileName = resolveFileName(type, language);
        Logger.debugAlways("fileName : " + fileName);

        return readAsset(fileName);
    }
}
