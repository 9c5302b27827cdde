/*
 * Stores patients, their visits and reading bookmarks in a SQLite file under the app directory,
 * with one table for each. Most methods open a database handle and close it before returning, so
 * callers hold no connection between calls. Bookmark data and the data text of patient and visit
 * rows are passed through AesCipher.decrypt with LMA.getPass() when read. getBookmarks splits that
 * text into six fields, and getPatients and getVisits split it into key-value maps.
 * nextPatientIndex supplies indices for insertPatient, and visits are tied to patients only by the
 * shared patient_index text.
 */
package app.garrevio.mirrorlite.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.garrevio.mirrorlite.activity.BaseActivity;
import app.garrevio.mirrorlite.activity.LMA;
import app.garrevio.mirrorlite.activity.MainActivity;
import app.garrevio.mirrorlite.model.Bookmark;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PatientDatabase extends SQLiteOpenHelper
{


    public PatientDatabase(Activity activity)
    {
        // The database version is 1. Raising it runs onUpgrade, which drops the patient tables and
        // keeps the bookmarks.
        super(activity, MainActivity.getAppDirectory(activity,BaseActivity.stringTable).getAbsolutePath()+ File.separator+"Patients", null, 1);
    }

    /**
     * Rewrites data for every row whose patient_index equals index and returns how many rows
     * changed, 0 when no such patient exists; patient_index is written back with the same value.
     */
    public int updatePatient(String index, String data)
    {
        SQLiteDatabase db=getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("patient_index",index);
        cv.put("data",data);
        int res = db.update("patients", cv, "patient_index = ?",new String[] { index });

        db.close();

        return res;
    }

    /**
     * Matches on visit_index alone, so the patientIndex given is stored too and can move the visit
     * to another patient; returns the number of updated rows.
     */
    public int updateVisit(String patientIndex, String visitIndex, String data, String rubrics, String remedies)
    {
        SQLiteDatabase db=getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("patient_index",patientIndex);
        cv.put("visit_index",visitIndex);
        cv.put("data",data);
        cv.put("rubrics",rubrics);
        cv.put("remedies",remedies);

        int res = db.update("patientvisits", cv, "visit_index = ?",new String[] { String.valueOf(visitIndex) });
        db.close();

        return res;
    }

    /**
     * Joins six bookmark fields with stringTable.get(0), applies the stringTable.get(367) to
     * stringTable.get(366) replacement to the whole string, encrypts it and inserts a new row, so
     * saving the same bookmark twice makes two rows.
     */
    public void saveBookmark(Bookmark bk, ArrayList<String> stringTable)
    {


        SQLiteDatabase db=getWritableDatabase();
        ContentValues cv = new ContentValues();

        // getBookmarks splits the decrypted text on "#" and reads exactly these six positions,
        // parsing the third and fourth as int, so the field order here must stay in step with it.
        String bookmark = bk.getBookName()+stringTable.get(0)+bk.getFileName()+stringTable.get(0)+bk.getChapter()+stringTable.get(0)+bk.getLineNumber()+stringTable.get(0)+bk.getChapterName()+stringTable.get(0)+bk.getBookLang();

        // Only the text returned by getData() is stored. getBookmarks passes it back through
        // AesCipher.decrypt with the same LMA.getPass() value.
        bookmark = AesCipher.encrypt(LMA.getPass(), bookmark.replaceAll(stringTable.get(367),stringTable.get(366)).toCharArray()).getData();
        cv.put("data",bookmark);

        db.insert("bookmarks", null, cv);

        db.close();

    }

    /**
     * Adds a row without checking whether index is already used; getPatients passes each row's
     * data to AesCipher.decrypt, so the stored text has to be in the form it reads.
     */
    public void insertPatient(String index,String data)
    {
        SQLiteDatabase db=getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("patient_index",index);
        cv.put("data",data);
        db.insert("patients", null, cv);

        db.close();
    }

    /**
     * Stores all three texts as given; getVisits always decrypts data, but rubrics and remedies
     * only when longer than two characters.
     */
    public void insertVisit(String patientIndex, String visitIndex, String data, String rubrics, String remedies)
    {
        SQLiteDatabase db=getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("patient_index",patientIndex);
        cv.put("visit_index",visitIndex);
        cv.put("data",data);
        cv.put("rubrics",rubrics);
        cv.put("remedies",remedies);

        db.insert("patientvisits", null, cv);

        db.close();
    }

    /**
     * id is the row key that getBookmarks puts into each Bookmark through setPosition.
     */
    public void deleteBookmark(int id)
    {
        SQLiteDatabase db=getWritableDatabase();
        db.delete("bookmarks", "id = ?",new String[]{ String.valueOf(id) });
        db.close();
    }

    /**
     * Removes only the patient row; visits with the same patient_index stay in patientvisits.
     */
    public void deletePatient(String patientIndex)
    {
        SQLiteDatabase db=getWritableDatabase();
        db.delete("patients", "patient_index = ?",new String[]{ patientIndex });
        db.close();
    }

    public void deleteVisit(String visitIndex)
    {
        SQLiteDatabase db=getWritableDatabase();
        db.delete("patientvisits", "visit_index = ?",new String[] { visitIndex });
        db.close();
    }

    /**
     * Builds one map per visit of the patient: the decrypted data becomes key-value pairs, and
     * rubrics and remedies are added under symptoms: and remedies: when present.
     */
    public ArrayList<HashMap<String,String>> getVisits(String patientIndex, ArrayList<String> stringTable)
    {
        ArrayList<HashMap<String,String>> datalist = new ArrayList<>();

        SQLiteDatabase db=getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM patientvisits WHERE  patient_index = ?",new String[]{patientIndex});

        while (cursor.moveToNext())
        {
            // Column positions follow the onCreate schema: 3 data, 4 rubrics, 5 remedies.
            String data = cursor.getString(3);
            String symptoms = cursor.getString(4);
            String remedyplan = cursor.getString(5);

            // Values of two characters or fewer stay as stored and are left out of the map below,
            // so such short fields never reach decrypt.
            if(symptoms.length()>2)
                symptoms = AesCipher.decrypt(LMA.getPass(),symptoms).getData();
            if(remedyplan.length()>2)
                remedyplan = AesCipher.decrypt(LMA.getPass(),remedyplan).getData();

            // The limit of -1 keeps trailing empty entries. Each entry is split on
            // stringTable.get(180), read by split as a regular expression, and the key keeps that
            // separator appended.
            String [] dataArray = AesCipher.decrypt(LMA.getPass(),data).getData().split("#",-1);

            HashMap<String,String> hashMap = new HashMap<>();
            for (String entry : dataArray)
            {
                String[] subArray = entry.split(stringTable.get(180));
                // Entries without the separator are dropped, and with several separators only the
                // piece between the first and second becomes the value.
                if (subArray.length > 1)
                    hashMap.put(subArray[0]+stringTable.get(180), subArray[1]);
            }

            if(symptoms != null && symptoms.length()>2)
                hashMap.put("symptoms:",symptoms);

            if(remedyplan != null && remedyplan.length()>2)
                hashMap.put("remedies:",remedyplan);

            datalist.add(hashMap);
        }

        cursor.close();
        db.close();

        // The query has no ORDER BY, so this reverses whatever order SQLite returned the rows in.
        Collections.reverse(datalist);

        return datalist;
    }

    /**
     * Chapter and line number must parse as int, or Integer.parseInt throws NumberFormatException.
     */
    public ArrayList<Bookmark> getBookmarks()
    {

        ArrayList<Bookmark> bookmarkList = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + "bookmarks";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if ( cursor.moveToFirst() )
        {
            do
            {
                int rowId = cursor.getInt(0);
                String bookmark = cursor.getString(1);

                String [] array = AesCipher.decrypt(LMA.getPass(),bookmark).getData().split("#",-1);

                Bookmark bk = new Bookmark(array[0],array[1],Integer.parseInt(array[2]),Integer.parseInt(array[3]),array[4],array[5]);
                // Keeps the row id so this bookmark can later be removed with deleteBookmark.
                bk.setPosition(rowId);

                bookmarkList.add(bk);

            } while (cursor.moveToNext());

        }

        cursor.close();
        db.close();
        return bookmarkList;
    }

    public ArrayList<HashMap<String, String>> getPatients(ArrayList<String> stringTable)
    {
        ArrayList<HashMap<String, String>> datalist = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + "patients";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if ( cursor.moveToFirst() )
        {
            do
            {
                // Column 2 is data; it is decoded into a map the same way getVisits does.
                String data = cursor.getString(2);

                String [] array = AesCipher.decrypt(LMA.getPass(),data).getData().split("#",-1);
                HashMap<String, String> hashMap = new HashMap<>();
                for (String entry : array)
                {
                    String[] subArray = entry.split(stringTable.get(180));
                    if (subArray.length > 1)
                        hashMap.put(subArray[0] + stringTable.get(180), subArray[1]);
                }

                datalist.add(hashMap);

            } while (cursor.moveToNext());

        }

        cursor.close();
        db.close();

        return datalist;
    }

    /**
     * bookmarks uses IF NOT EXISTS because onUpgrade calls this again after dropping only the two
     * patient tables; without it the existing bookmarks table would make the CREATE fail.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String query = "CREATE TABLE IF NOT EXISTS bookmarks" + "(" + "id INTEGER PRIMARY KEY," + "data TEXT" + ")";
        db.execSQL(query);

        query = "CREATE TABLE patients" + "(" + "id INTEGER PRIMARY KEY," + "patient_index TEXT," + "data TEXT" + ")";
        db.execSQL(query);

        query = "CREATE TABLE patientvisits" + "(" + "id INTEGER PRIMARY KEY," + "patient_index TEXT," + "visit_index TEXT," + "data TEXT," + "rubrics TEXT," + "remedies TEXT" + ")";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS patients");
        db.execSQL("DROP TABLE IF EXISTS patientvisits");
        onCreate(db);
    }

    /**
     * Returns one more than the largest patient_index, so a maximum of "1042" gives "1043". On an
     * empty table MAX still yields one row holding NULL, so result stays null and the first index
     * is "1000".
     */
    public String nextPatientIndex()
    {
        String result=null;
        SQLiteDatabase db=getWritableDatabase();
        Cursor c = db.query("patients",new String[]{"MAX(patient_index)"},null, null, null, null, null);
        if(c.getCount()>0)
        {
            c.moveToFirst();
            result = c.getString(0);
        }
        c.close();
        db.close();

        if(result!=null)
        {
            int index = Integer.parseInt(result);
            index++;
            result = String.valueOf(index);
        }

        if(result==null)
            result ="1000";

        return result;
    }

    /**
     * Copies the patient data and the visit's data, rubrics and remedies into the "data"
     * preferences, trimmed and without decrypting. Both rows must exist: with no match,
     * moveToFirst finds no row and getString throws.
     */
    public void copyToPreferences(String patientIndex, String visitIndex, Activity activity, ArrayList<String> stringTable)
    {

        SharedPreferences.Editor editor = activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit();

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query("patients",new String[]{"id","patient_index","data"},"patient_index=?",new String[]{patientIndex},null, null,null, null);
        if( cursor!= null )
        {
            cursor.moveToFirst();
            String data = cursor.getString(2);

            editor.putString(MainActivity.getKey(stringTable.get(27)),data.trim());

            cursor.close();
        }

        cursor = sqLiteDatabase.query("patientvisits", new String[]{"id","patient_index","data","rubrics","remedies"},"visit_index=?",new String[]{visitIndex},null,null, null,null);
        if( cursor!= null )
        {
            cursor.moveToFirst();
            String data = cursor.getString(2);
            String rubrics = cursor.getString(3);
            String remedyPlan = cursor.getString(4);

            editor.putString(MainActivity.getKey(stringTable.get(97)),data.trim());
            editor.putString(MainActivity.getKey(stringTable.get(28)),rubrics.trim());
            editor.putString(MainActivity.getKey(stringTable.get(29)),remedyPlan.trim());


            // apply saves all four values together, in the background, after both rows have been
            // read.
            editor.apply();
            cursor.close();
            sqLiteDatabase.close();
        }

    }

    /**
     * Returns false for a null index before any query; otherwise true when at least one patient
     * row has that index.
     */
    public boolean patientExists(String patientIndex) {
        SQLiteDatabase db = this.getReadableDatabase();

        if (patientIndex == null) {
            return false; // Return false if patientIndex is null
        }

        Cursor cursor = db.rawQuery("SELECT * FROM patients WHERE patient_index = ?", new String[]{patientIndex});

        boolean exists = cursor.getCount() > 0;

        cursor.close();
        db.close();

        return exists;
    }

    /**
     * True when one or more visits have visitIndex; the selected columns only feed the count.
     */
    public boolean visitExists(String visitIndex)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query("patientvisits", new String[]{"id", "patient_index", "data", "rubrics", "remedies"}, "visit_index=?", new String[]{visitIndex}, null, null, null, null);

        int count = cursor.getCount();

        cursor.close();
        db.close();

        return count > 0;
    }

}
