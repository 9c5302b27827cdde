/*
 * Shows a request form whose labels, defaults and messages all come from a string table rebuilt at
 * startup from a packaged asset. onCreate reads the language and dual-language settings from the
 * "data" preferences and calls loadStrings. It then builds the form in code and finds its fields
 * by the ids that buildLayout assigns. The options menu has a send action, which checks storage
 * permission, network and MainActivity.sessionTag, and a reset action that restores the fields'
 * starting values. Back asks for confirmation, then returns to MainActivity and finishes this
 * screen. Nearly every text is read from the table by a fixed index, so the table's line order is
 * part of the contract with this class.
 */
package app.garrevio.mirrorlite.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.storage.AssetLoader;

import com.scottyab.rootbeer.RootBeer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Activity whose views are all made in code; it keeps the loaded string table in an instance
 * field, so each method below works only after onCreate has filled it.
 */
public class LMA extends AppCompatActivity {

    /**
     * This activity, passed to Toasts, dialogs and helpers that take a Context or Activity.
     */
    Activity activity = this;
    /**
     * String table from loadStrings, read by position; null until onCreate assigns it.
     */
    ArrayList<String> strings;
    /**
     * Form fields looked up by id in onCreate; the reset action writes into them.
     */
    EditText nameEdit, addressEdit, phoneEdit, transactionIdEdit;
    SharedPreferences sharedPref;
    /**
     * Language code from preferences, "bn" when nothing is stored; loadStrings compares it to
     * choose a column.
     */
    String lang;

    // Loads the 'native-lib' library that implements the native methods below.
    static {
        System.loadLibrary("native-lib");
    }


    static native boolean isSignOk(String signature);

    public static native char[] getName(String buf);

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public static native char[] getParts(String buf);

    public static native char[] getPass();

    /**
     * Supplies the asset file name as characters; loadStrings also turns its leading characters
     * into chunk-size factors, so it must be at least as long as the array from
     * getStringFileParts.
     */
    private static native char[] getStringFileName();
    /**
     * Its length sets how many chunks make one round of the asset, and each character gives a
     * further factor for the chunk sizes.
     */
    private static native char[] getStringFileParts();


    // Returns the Base64 digest of the app's signing certificate
    public static String getSignatureHash(Activity activity, ArrayList<String> strings) {
        // Stays null if the lookup throws or the package reports no signatures.
        String signatureHash = null;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // The digest algorithm name is entry 10 of the string table, so the table must be
                // loaded first. Each signature is hashed in turn and overwrites the variable, so
                // with several signers the last one's hash is returned.
                MessageDigest md = MessageDigest.getInstance(strings.get(10));
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends its output with a line break; trim removes it so the value
                // compares as a bare string.
                signatureHash = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                Log.d("sssSign", signatureHash);
            }

        } catch (Exception e) {
            // Any failure, including an unknown algorithm name, is only printed, and the method
            // then returns null.
            e.printStackTrace();
        }
        return signatureHash;
    }


    // Builds the request form: name, address, phone and transaction fields, plus a hidden key field
    private LinearLayout buildLayout(Context context) {

        // Converts dp to pixels: a value times density plus 0.5, then truncated, rounds to the
        // nearest pixel. At density 2.0, 10 dp gives 20.5 and so 20 px; 5 dp at 3.0 gives 15 px.
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout llTL = new LinearLayout(context);
        ViewGroup.LayoutParams llParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        llTL.setOrientation(LinearLayout.VERTICAL);
        llTL.setPadding((int) (10 * density + 0.5f), 0, 0, 0);
        llTL.setLayoutParams(llParams);

        // The scroll view sits in a vertical LinearLayout, so it gets LinearLayout params; its id
        // lets onCreate find it.
        ScrollView scrollViewreq = new ScrollView(context);
        LinearLayout.LayoutParams scrollViewreqLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollViewreq.setId(R.id.sv_req);
        scrollViewreq.setVisibility(View.VISIBLE);
        llTL.addView(scrollViewreq);
        scrollViewreq.setLayoutParams(scrollViewreqLayoutParams);

        LinearLayout llScroll = new LinearLayout(context);
        // ScrollView is a FrameLayout, so its single child must carry FrameLayout params for the
        // gravity to take effect.
        FrameLayout.LayoutParams llScrollLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        llScrollLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        llScroll.setGravity(Gravity.CENTER);
        llScroll.setOrientation(LinearLayout.VERTICAL);
        scrollViewreq.addView(llScroll);
        llScroll.setLayoutParams(llScrollLayoutParams);

        TextView tvName = new AppCompatTextView(context);
        LinearLayout.LayoutParams tvNameLayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvName.setId(R.id.textView5);
        tvNameLayoutParam.topMargin = (int) (5 * density + 0.5f);
        tvNameLayoutParam.weight = 1;
        // Labels read entries 5, 6, 7 and 1 of the table. The fields under them get ids that
        // onCreate uses to fill nameEdit, addressEdit, phoneEdit and transactionIdEdit.
        tvName.setText(strings.get(5));
        llScroll.addView(tvName);
        // Set after addView, these params replace the defaults the parent gave on adding; every
        // view here follows the same order.
        tvName.setLayoutParams(tvNameLayoutParam);

        EditText editText1 = new AppCompatEditText(context);
        LinearLayout.LayoutParams et1LayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        editText1.setId(R.id.et_name);
        et1LayoutParams.weight = 1;
        editText1.setEms(10);
        editText1.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        llScroll.addView(editText1);
        editText1.setLayoutParams(et1LayoutParams);

        TextView tvReqAddress = new AppCompatTextView(context);
        LinearLayout.LayoutParams tvReqAddLayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvReqAddress.setId(R.id.textView10);
        tvReqAddLayoutParam.topMargin = (int) (5 * density + 0.5f);
        tvReqAddLayoutParam.weight = 1;
        tvReqAddress.setText(strings.get(6));
        llScroll.addView(tvReqAddress);
        tvReqAddress.setLayoutParams(tvReqAddLayoutParam);

        EditText editText2 = new AppCompatEditText(context);
        LinearLayout.LayoutParams et2LayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        editText2.setId(R.id.et_address);
        et2LayoutParams.weight = 1;
        editText2.setEms(10);
        et2LayoutParams.gravity = Gravity.TOP;
        // Top gravity with two lines keeps typed address text at the top of the taller box instead
        // of centred.
        editText2.setGravity(Gravity.TOP);
        editText2.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        editText2.setLines(2);
        llScroll.addView(editText2);
        editText2.setLayoutParams(et2LayoutParams);

        TextView tvReqPhone = new AppCompatTextView(context);
        LinearLayout.LayoutParams tvReqPhoneLayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvReqPhone.setId(R.id.textView8);
        tvReqPhoneLayoutParam.topMargin = (int) (5 * density + 0.5f);
        tvReqPhoneLayoutParam.weight = 1;
        tvReqPhone.setText(strings.get(7));
        llScroll.addView(tvReqPhone);
        tvReqPhone.setLayoutParams(tvReqPhoneLayoutParam);

        EditText editText3 = new AppCompatEditText(context);
        LinearLayout.LayoutParams et3LayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        editText3.setId(R.id.et_phone);
        // The phone field starts with entry 424, and the reset action writes the same entry back,
        // so the two stay in step.
        editText3.setText(strings.get(424));
        et3LayoutParams.weight = 1;
        editText3.setEms(10);
        editText3.setRawInputType(InputType.TYPE_CLASS_PHONE);
        llScroll.addView(editText3);
        editText3.setLayoutParams(et3LayoutParams);

        TextView tvReqTransactionId = new AppCompatTextView(context);
        LinearLayout.LayoutParams tvReqTransactionIdLayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvReqTransactionId.setId(R.id.textView14);
        tvReqTransactionIdLayoutParam.topMargin = (int) (5 * density + 0.5f);
        tvReqTransactionIdLayoutParam.weight = 1;
        tvReqTransactionId.setText(strings.get(1));
        llScroll.addView(tvReqTransactionId);
        tvReqTransactionId.setLayoutParams(tvReqTransactionIdLayoutParam);

        EditText editText4 = new AppCompatEditText(context);
        LinearLayout.LayoutParams et4LayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        editText4.setId(R.id.et_transaction);
        et4LayoutParams.weight = 1;
        editText4.setEms(10);
        editText4.setRawInputType(InputType.TYPE_CLASS_TEXT);
        llScroll.addView(editText4);
        editText4.setLayoutParams(et4LayoutParams);

        // Second section, hidden with GONE so it takes no space; it holds only the key field, and
        // nothing here makes it visible.
        LinearLayout llNewRegReq = new LinearLayout(context);
        LinearLayout.LayoutParams llNewRegReqLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llNewRegReq.setOrientation(LinearLayout.VERTICAL);
        llNewRegReqLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        llNewRegReq.setGravity(Gravity.CENTER);
        llNewRegReq.setId(R.id.rl_reg);
        llNewRegReq.setVisibility(View.GONE);
        llTL.addView(llNewRegReq);
        llNewRegReq.setLayoutParams(llNewRegReqLayoutParams);

        EditText editTextKey = new AppCompatEditText(context);
        LinearLayout.LayoutParams etKeyLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        editTextKey.setId(R.id.et_key);
        etKeyLayoutParams.weight = 1;
        etKeyLayoutParams.topMargin = (int) (5 * density + 0.5f);
        // Hint text from entry 24, so it shows only while the field is empty.
        editTextKey.setHint(strings.get(24));
        editTextKey.setRawInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        llNewRegReq.addView(editTextKey);
        editTextKey.setLayoutParams(etKeyLayoutParams);

        return llTL;
    }


    /**
     * A long press on the send action shows its label, entry 2, as a toast; returning true
     * consumes the press.
     */
    private boolean onSendRequestLongClick(View v) {
        Toast.makeText(activity, strings.get(2), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Same for reset, showing entry 8, which is also the reset item's title.
     */
    private boolean onResetLongClick(View v) {
        Toast.makeText(activity, strings.get(8), Toast.LENGTH_SHORT).show();
        return true;
    }


    /**
     * CLEAR_TOP removes activities above an existing MainActivity in the task, and the boolean
     * extra keyed by entry 178 is set to true; finish then closes this screen. The dialog and
     * button arguments are there only to fit the click listener's shape.
     */
    private void launchAndFinish(Intent homeIntent, DialogInterface dialog, int which) {
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        homeIntent.putExtra(strings.get(178), true);
        startActivity(homeIntent);
        finish();
    }

    /**
     * Finds the views the toolbar made for the two menu items. An item placed in the overflow menu
     * has no such view, so each lookup may return null and is checked.
     */
    private void bindLongClickListeners() {
        View sendView = findViewById(R.id.action_send_request);
        if (sendView != null) {
            sendView.setOnLongClickListener(this::onSendRequestLongClick);
        }
        View resetView = findViewById(R.id.action_reset);
        if (resetView != null) {
            resetView.setOnLongClickListener(this::onResetLongClick);
        }
    }

    // Rebuilds the zipped string table from reversed chunks of an asset and reads one column per line
    static ArrayList<String> loadStrings(Context context, String lang, boolean isDualLang) {
        ArrayList<String> strings = new ArrayList<>();
        // The name array serves twice: as the asset name, and through its first partLength
        // characters as the factors n.
        char[] buf = getStringFileName();
        char[] parts = getStringFileParts();
        int partLength = parts.length;
        int[] n = new int[partLength];
        int[] p = new int[partLength];
        ArrayList<byte[]> streamPieces = new ArrayList<>();
        try {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open(new String(buf));
            byte[] fileSize = new byte[4];
            // The asset starts with a 4-byte big-endian count of the data bytes that follow it.
            inputStream.read(fileSize);
            int offSetSize = ByteBuffer.wrap(fileSize).getInt();
            int[] offsetLength = new int[partLength];
            // AssetLoader.charCode turns each char into a number: n comes from the name, p from
            // the parts.
            for (int i = 0; i < partLength; i++) {
                n[i] = AssetLoader.charCode(buf[i]);
                p[i] = AssetLoader.charCode(parts[i]);
            }

            int pattern = 0;
            // Chunk j's size pairs position j with its mirror position partLength - j - 1. For
            // 102400 or more bytes it multiplies all four factors, otherwise only the two parts
            // factors. pattern is their sum, the size of one full round.
            for (int i = 0; i < partLength; i++) {
                if (offSetSize >= 102400) {
                    offsetLength[i] = n[i] * n[partLength - i - 1] * p[i] * p[partLength - i - 1];
                } else {
                    offsetLength[i] = p[i] * p[partLength - i - 1];
                }
                pattern += offsetLength[i];
            }
            // Example: with 1000 bytes and a pattern of 300, reps is 3 and the leading piece is
            // 1000 % 300 = 100 bytes. Three rounds of partLength chunks then add 900 bytes, 1000
            // in all. A pattern of 0 would make this division throw ArithmeticException, which the
            // catch below does not handle.
            int reps = offSetSize / pattern;
            byte[] offset = new byte[offSetSize % pattern];
            inputStream.read(offset);
            streamPieces.add(offset);
            byte[] bytesToRead;
            for (int i = 0; i < reps; i++) {
                for (int j = 0; j < partLength; j++) {
                    bytesToRead = new byte[offsetLength[j]];
                    inputStream.read(bytesToRead);
                    streamPieces.add(bytesToRead);
                }
            }

            // Read errors are only printed, and pieces already read are still assembled below. If
            // no lines come out, the strings.set calls later throw IndexOutOfBoundsException.
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int reverseIndex;
        int streamPiecesLength = streamPieces.size();
        try {
            // zip signature "PK"
            outputStream.write(new byte[]{80, 75});
            // Pieces are written last to first. The leading remainder piece therefore ends up at
            // the end, and the last chunk read comes right after the two signature bytes.
            for (int i = 0; i < streamPiecesLength; i++) {
                reverseIndex = streamPiecesLength - i - 1;
                outputStream.write(streamPieces.get(reverseIndex));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] zipBytes = outputStream.toByteArray();
        // The rebuilt bytes are read as a zip; each file entry is read as UTF-8 text, one table
        // entry per line.
        ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zipBytes));
        ZipEntry zipEntry;
        try {
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    BufferedReader br = new BufferedReader
                            (new InputStreamReader(zipInputStream, StandardCharsets.UTF_8));
                    // zero-based line indexes shown in both languages when dual language is on
                    final List<Integer> StringIndex = new ArrayList<>();
                    // iLine restarts at 0 for each file entry, while entries from all files go
                    // into the one list.
                    StringIndex.add(35);
                    StringIndex.add(91);
                    StringIndex.add(98);
                    StringIndex.add(99);
                    StringIndex.add(128);

                    String line;
                    int iLine = 0;

                    while ((line = br.readLine()) != null) {
                        // process the line
                        if (isDualLang && StringIndex.contains(iLine)) {
                            // Example: the line "A, B\tX, Y" becomes "A\nX, B\nY". Items are
                            // paired by position, each column-0 item over its column-1
                            // counterpart, and the trailing ", " is cut. Column 1 needs at least
                            // as many items as column 0, or the indexing throws.
                            String[] splitItemsInner = line.split("\t");
                            String[] splitItemsEng = splitItemsInner[0].split(", ");
                            String[] splitItemsNative = splitItemsInner[1].split(", ");
                            final StringBuilder stringBuilder = new StringBuilder();
                            for (int i = 0; i < splitItemsEng.length; i++) {
                                stringBuilder.append(splitItemsEng[i])
                                        .append("\n")
                                        .append(splitItemsNative[i])
                                        .append(", ");
                            }
                            String itemDualLang = stringBuilder.toString();
                            strings.add(itemDualLang.substring(0, itemDualLang.length() - 2));
                        } else {
                            // Column 1 is used only when lang equals the text of R.string.bn; any
                            // other language reads column 0. A line with no tab makes index 1
                            // throw.
                            if (lang.equals(context.getString(R.string.bn))) {
                                strings.add(line.split("\t")[1]);
                            } else {
                                strings.add(line.split("\t")[0]);
                            }
                        }
                        iLine++;
                    }
                    br.close();
                }
            }
            zipInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // These fixed indexes are overwritten with literal values. Several are a tab, a newline or
        // empty, which a file split into lines and then on tabs cannot hold. The table needs at
        // least 535 entries, or set throws IndexOutOfBoundsException.
        strings.set(57, "\t");

        strings.set(92, "%s\t%s");

        // Entry 366 is the empty string that the reset action writes into the fields.
        strings.set(366, "");
        strings.set(367, "\n");
        // Entries 368, 444, 511 and 516 are regular expressions, so their backslashes escape
        // pattern syntax and not text.
        strings.set(368, "\\W+");

        strings.set(370, "\t\t");

        strings.set(376, "%\n\n");

        strings.set(444, "\\$");
        strings.set(473, "\n\n");
        strings.set(511, "\\s");
        strings.set(516, " \\(");
        // Entry 534 is a long literal of symbol and whitespace characters, kept here in code.
        strings.set(534, "\u0964 \u20bc'-\u2012\u2015\u20ac\u20a1\u17db\u20b9!'\"<>\u2018\u2019\u201c\u201d\\#$%()*,\u3001./:\uff1a;?@[]{|}\u060c\u2032\u2033\u2034\u203d\u20a0\u0e3f\u09f3\u20b2\u20b4\u20b5\u20aa\u3003+\u2044=\u25ca\u30fb\u1801\u0e2f\n\t");

        // Entry 49 is compared with lang to choose which messages to append. Both branches add
        // fourteen entries in the same order, so each message has the same index, right after the
        // last loaded line, whichever branch runs.
        if (lang.equals(strings.get(49))) {
            strings.add("Sorry, this repertory is not available in lite version. You can use Boericke repertory only");
            strings.add("Sorry, this book is not available in lite version. You can read highlited books (Blue colored) books only");
            strings.add("Available in FULL version.");
            strings.add("Permission not granted");
            strings.add("To grant permission, please goto App info, click on 'Permissions' and allow permissions from the next page.");
            strings.add("App info");
            strings.add("package");
            strings.add("Exit");

            strings.add("Database imported Successfully");
            strings.add("This is not database file. Select file named \"Patients\" to import database. (See in your 'Download' folder)");
            strings.add("Select file named \"Patients\" to import database. (See in your 'Download' folder)");
            strings.add("Import Database");
            strings.add("Could not import databases");
            strings.add("Check for update");
        } else {
            strings.add("\u09a6\u09c1\u0983\u0996\u09bf\u09a4, \u098f\u0987 \u09b0\u09c7\u09aa\u09be\u09b0\u09cd\u099f\u09b0\u09bf \u09b2\u09be\u0987\u099f \u09ad\u09be\u09b0\u09cd\u09b6\u09a8\u09c7 \u09a8\u09c7\u0987\u0964 \u0986\u09aa\u09a8\u09bf \u09b6\u09c1\u09a7\u09c1 \u09ac\u09cb\u09b0\u09bf\u0995 \u09b0\u09c7\u09aa\u09be\u09b0\u09cd\u099f\u09b0\u09bf \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u0995\u09b0\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7\u09a8\u0964");
            strings.add("\u09a6\u09c1\u0983\u0996\u09bf\u09a4, \u098f\u0987 \u09ac\u0987\u099f\u09bf \u09b2\u09be\u0987\u099f \u09ad\u09be\u09b0\u09cd\u09b6\u09a8\u09c7 \u09a8\u09c7\u0987\u0964 \u0986\u09aa\u09a8\u09bf \u09b6\u09c1\u09a7\u09c1 \u09b9\u09be\u0987\u09b2\u09be\u0987\u099f \u0995\u09b0\u09be (\u0997\u09be\u09dc \u09a8\u09c0\u09b2 \u09b0\u0999\u09c7\u09b0) \u09ac\u0987\u09b8\u09ae\u09c2\u09b9 \u09aa\u09b0\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7\u09a8\u0964");
            strings.add("\u09ab\u09c1\u09b2 \u09ad\u09be\u09b0\u09cd\u09b6\u09a8\u09c7 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09ac\u09c7");
            strings.add("\u09aa\u09be\u09b0\u09ae\u09bf\u09b6\u09a8 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf");
            strings.add("\u09aa\u09be\u09b0\u09ae\u09bf\u09b6\u09a8 \u09a6\u09bf\u09a4\u09c7 \u0985\u09a8\u09c1\u0997\u09cd\u09b0\u09b9 \u0995\u09b0\u09c7 'App info' \u09a4\u09c7 \u09af\u09be\u09a8, 'Permissions' \u098f \u0995\u09cd\u09b2\u09bf\u0995 \u0995\u09b0\u09c1\u09a8 \u098f\u09ac\u0982 \u09aa\u09b0\u09ac\u09b0\u09cd\u09a4\u09bf \u09aa\u09c7\u099c \u09a5\u09c7\u0995\u09c7 \u09aa\u09be\u09b0\u09ae\u09bf\u09b6\u09a8 \u09a6\u09bf\u09df\u09c7 \u09a6\u09bf\u09a8");
            strings.add("App info");
            strings.add("package");
            strings.add("\u09ac\u09be\u09b9\u09bf\u09b0");
            strings.add("\u09a1\u09be\u099f\u09be\u09ac\u09c7\u099c \u09b8\u09ab\u09b2\u09ad\u09be\u09ac\u09c7 \u0987\u09ae\u09aa\u09cb\u09b0\u09cd\u099f \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7");
            strings.add("\u098f\u099f\u09be \u09a1\u09be\u099f\u09be\u09ac\u09c7\u099c \u09ab\u09be\u0987\u09b2 \u09a8\u09df\u0964 \u09a1\u09be\u099f\u09be\u09ac\u09c7\u099c \u0987\u09ae\u09aa\u09cb\u09b0\u09cd\u099f \u0995\u09b0\u09a4\u09c7 \"Patients\" \u09a8\u09be\u09ae\u09c7\u09b0 \u09ab\u09be\u0987\u09b2\u099f\u09bf \u09b8\u09bf\u09b2\u09c7\u0995\u09cd\u099f \u0995\u09b0\u09c1\u09a8\u0964 (\u0986\u09aa\u09a8\u09be\u09b0 'Download' \u09ab\u09cb\u09b2\u09cd\u09a1\u09be\u09b0\u09c7 \u09a6\u09c7\u0996\u09c1\u09a8)");
            strings.add("\u09a1\u09be\u099f\u09be\u09ac\u09c7\u099c \u0987\u09ae\u09aa\u09cb\u09b0\u09cd\u099f \u0995\u09b0\u09a4\u09c7 \"Patients\" \u09a8\u09be\u09ae\u09c7\u09b0 \u09ab\u09be\u0987\u09b2\u099f\u09bf \u09b8\u09bf\u09b2\u09c7\u0995\u09cd\u099f \u0995\u09b0\u09c1\u09a8\u0964 (\u0986\u09aa\u09a8\u09be\u09b0 'Download' \u09ab\u09cb\u09b2\u09cd\u09a1\u09be\u09b0\u09c7 \u09a6\u09c7\u0996\u09c1\u09a8)");
            strings.add("\u09a1\u09be\u099f\u09be\u09ac\u09c7\u099c \u0987\u09ae\u09aa\u09cb\u09b0\u09cd\u099f \u0995\u09b0\u09c1\u09a8");
            strings.add("\u09a1\u09be\u099f\u09be\u09ac\u09c7\u099c \u0987\u09ae\u09aa\u09cb\u09b0\u09cd\u099f \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf");
            strings.add("\u0986\u09aa\u09a1\u09c7\u099f \u099a\u09c7\u0995 \u0995\u09b0\u09c1\u09a8");
        }

        return strings;
    }


    /**
     * Back does not close the screen directly, since super is not called. A dialog titled with
     * entry 31 asks first, and the negative button, which has no listener, only dismisses the
     * dialog.
     */
    @Override
    public void onBackPressed() {
        Intent homeIntent = new Intent(activity, MainActivity.class);
        AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
        exitDialog.setIcon(R.mipmap.ic_launcher);
        exitDialog.setTitle(strings.get(31));
        exitDialog.setMessage(strings.get(36));
        // The positive button, labelled with entry 33, goes through launchAndFinish.
        exitDialog.setPositiveButton(strings.get(33), (dialogInterface, i) -> launchAndFinish(homeIntent, dialogInterface, i));
        exitDialog.setNegativeButton(strings.get(34), null);
        exitDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added in code with fixed ids so onOptionsItemSelected and
        // bindLongClickListeners can match them; order values 0 and 1 keep send ahead of reset.
        MenuItem menuSendRequest = menu.add(0, R.id.action_send_request, 0, strings.get(2));
        menuSendRequest.setIcon(R.drawable.ic_send_black_24dp);
        menuSendRequest.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem menuReset = menu.add(0, R.id.action_reset, 1, strings.get(8));
        menuReset.setIcon(R.drawable.ic_settings_backup_restore_black_24dp);
        menuReset.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // The toolbar makes the items' action views after this method returns, so the lookup is
        // posted to run later on the main thread's queue.
        new Handler().post(this::bindLongClickListeners);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_send_request:
                // Permission is checked before network, and each failure shows its own message.
                // With both present, a toast with entry 423 shows only when
                // MainActivity.sessionTag is null.
                if (MainActivity.hasStoragePermission(this)) {
                    if (MainActivity.isNetworkAvailable(activity)) {
                        if (MainActivity.sessionTag == null) {
                            Toast.makeText(activity, strings.get(423), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, strings.get(422), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MainActivity.showPermissionDenied(activity);
                }

                return true;

            case R.id.action_reset:
                // loadStrings sets entry 366 to the empty string, so this clears the fields; the
                // phone field goes back to its starting text, entry 424.
                nameEdit.setText(strings.get(366));
                addressEdit.setText(strings.get(366));
                phoneEdit.setText(strings.get(424));
                transactionIdEdit.setText(strings.get(366));

                return true;
        }
        // Other ids, such as home, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences file "data" in private mode; the language defaults to "bn" and dual-language
        // mode to off.
        sharedPref = getSharedPreferences("data", MODE_PRIVATE);
        lang = sharedPref.getString("selectedLang", "bn");
        boolean isDualLang = sharedPref.getBoolean(getString(R.string.dual_lang), false);
        // Loaded before any view is built, because the layout, the menu and the dialog all read
        // their labels from the table.
        strings = loadStrings(activity, lang, isDualLang);

        RootBeer rootBeer = new RootBeer(activity);
        // The form becomes the content only when the root check reports no root and
        // BaseActivity.isDebuggable returns true. Otherwise no content view is set, and the
        // lookups below return null.
        if (!rootBeer.isRooted() && BaseActivity.isDebuggable(activity)) {
            setContentView(buildLayout(activity));
        }
        ScrollView scrollViewReq;
        LinearLayout newRegistrationForm;
        EditText keyEdit;

        // These ids are the ones buildLayout assigns.
        scrollViewReq = findViewById(R.id.sv_req);
        newRegistrationForm = findViewById(R.id.rl_reg);

        nameEdit = findViewById(R.id.et_name);
        addressEdit = findViewById(R.id.et_address);
        phoneEdit = findViewById(R.id.et_phone);
        transactionIdEdit = findViewById(R.id.et_transaction);

        keyEdit = findViewById(R.id.et_key);

    }


    @Override
    protected void onResume() {
        // Only delegates to the superclass.
        super.onResume();
    }
}
