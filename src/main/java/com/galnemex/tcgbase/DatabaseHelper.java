package com.galnemex.tcgbase;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Opens the read-only card catalogue "catalogue.db", built on first use from the asset
 * catalogue.sql, and runs the SQL of ExtensionQuery and CardQuery into typed lists.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "catalogue.db";
    private static final int DATABASE_VERSION = 1;
    private static final String CATALOGUE_ASSET = "catalogue.sql";

    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }

    /**
     * SQLiteOpenHelper runs this inside one transaction, so a failing statement leaves no
     * half-built catalogue and the next open tries again. Statements end with ';' at a line end;
     * lines starting with "--" are comments.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder statement = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(CATALOGUE_ASSET), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }

                statement.append(line).append('\n');

                if (trimmed.endsWith(";")) {
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }

            // A last statement without ';' still runs.
            if (statement.length() > 0) {
                db.execSQL(statement.toString());
            }
        }
        catch (IOException e) {
            throw new SQLException("Failed to read " + CATALOGUE_ASSET, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Expects the columns of ExtensionQuery.toSql(); any error is logged and gives an empty list.
     */
    public ExtensionList queryExtensions(String sql) {
        ExtensionList result = new ExtensionList();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Extension.Format[] formats = Extension.Format.values();

        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            int id = cursor.getColumnIndexOrThrow("id");
            int uid = cursor.getColumnIndexOrThrow("uid");
            int name = cursor.getColumnIndexOrThrow("name");
            int nameEng = cursor.getColumnIndexOrThrow("name_eng");
            int releaseDate = cursor.getColumnIndexOrThrow("release_date");
            int cardsCount = cursor.getColumnIndexOrThrow("cards_count");
            int format = cursor.getColumnIndexOrThrow("format");
            int generation = cursor.getColumnIndexOrThrow("generation");

            while (cursor.moveToNext()) {
                Extension extension = new Extension();
                extension.id = cursor.getInt(id);
                extension.uid = cursor.getString(uid);
                extension.name = cursor.getString(name);
                extension.nameEng = cursor.getString(nameEng);
                extension.releaseDate = dateFormat.parse(cursor.getString(releaseDate));
                extension.cardsCount = cursor.getInt(cardsCount);
                // Stored values outside 0..2 are shown as unlimited.
                int formatValue = cursor.getInt(format);
                extension.format = (formatValue >= 0 && formatValue < formats.length)
                        ? formats[formatValue] : Extension.Format.eFormat_Unlimited;
                extension.generation = cursor.getString(generation);
                result.add(extension);
            }
        }
        catch (Exception e) {
            Debug.logException(e);
            return new ExtensionList();
        }

        return result;
    }

    /**
     * Expects CardQuery's columns in its order: number, uid, name, illustrator, rarity. Any error
     * is logged and gives an empty list.
     */
    public CardList queryCards(String sql) {
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            CardList result = new CardList(cursor.getCount());

            while (cursor.moveToNext()) {
                result.add(new Card(cursor.getString(0), cursor.getString(2), cursor.getString(3),
                        Rarity.fromValue(cursor.getInt(4)), cursor.getString(1)));
            }

            return result;
        }
        catch (Exception e) {
            Debug.logException(e);
            return new CardList(0);
        }
    }
}
