package se.fenronia.vp.ViewPoint.newEngine;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a comma-separated file from the app assets.
 */
public class CsvReader {
    /**
     * Rows are kept in this field, so every readCSV call appends to the same list.
     */
    List<String[]> rows = new ArrayList<>();
    Context context;
    String fileName;

    public CsvReader(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public List<String[]> readCSV() throws IOException {
        InputStream inputStream = context.getAssets().open(fileName);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        // skip the header line
        String line = bufferedReader.readLine();

        while ((line = bufferedReader.readLine()) != null) {
            // This is a plain split with no quote handling. Trailing empty fields are dropped by
            // String.split.
            String[] strings = line.split(",");
            rows.add(strings);
        }
        return rows;
    }
}
