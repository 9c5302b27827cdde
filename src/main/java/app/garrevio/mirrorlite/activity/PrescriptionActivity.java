/*
 * Shows a prescription form filled from encrypted preferences, then renders it to a PNG and opens
 * it in an external viewer. On create, the layout is inflated into the inherited content frame, a
 * banner ad is requested, and populateFormFields decrypts stored settings, the patient record and
 * the remedy history into the fields. Choosing the confirm item clears focus and, after a short
 * delay, openFileWithViewer resizes the form to its full content, saveViewAsPng draws and writes
 * it, and the file goes to a viewing intent. The stringTable, prefs, activity, langCode and
 * progressBar members are inherited from BaseActivity.
 */
package app.garrevio.mirrorlite.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.storage.AesCipher;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PrescriptionActivity extends BaseActivity {

    /**
     * Kept as a field so the listener can make the banner visible once an ad has loaded.
     */
    private AdView adView;

    private void openFileWithViewer() {
        View view = findViewById(R.id.rl_prescription);
        // Sizing the form to its full content first means the bitmap drawn later, which uses the
        // view's current width and height, holds the whole form rather than only its on-screen
        // part.
        measureViewToBitmap(view);

        // Null means the folder or file could not be created, with a toast already shown, or
        // writing failed.
        File imageFile = saveViewAsPng(activity,view);
        if (imageFile == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, this.getPackageName() + stringTable.get(459), imageFile);
        } else {
            uri = Uri.fromFile(imageFile);
        }
        intent.setDataAndType(uri, stringTable.get(475));

        this.startActivity(intent);

    }

    /**
     * Paints the background drawable, or plain white when there is none, before the view itself,
     * so the PNG has no transparent areas. A width or height of zero makes createBitmap throw, so
     * the view must already be laid out.
     */
    private Bitmap drawViewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        view.draw(canvas);
        return bitmap;
    }

    static String buildRemediesText(Activity activity, SharedPreferences prefs, ArrayList<String> stringTable, String langCode){
        StringBuilder sb  = new StringBuilder();
        String history = AesCipher.decrypt(LMA.getPass(),prefs.getString(MainActivity.getKey(stringTable.get(29)),stringTable.get(366))).getData();

        if(history !=null){
            HashMap<String, AnalyzerActivity.AnalyzerRemedy> remedyIndex = AnalyzerActivity.loadRemedyIndex(activity,langCode);

            // Limit -1 keeps trailing empty fields, so empty values still hold their place in the
            // grouping by three.
            String[] histories = history.split(stringTable.get(0), -1);
            // sr counts emitted lines only, while i steps over whole groups.
            for(int i=0,sr=1; i< histories.length; i=i+3) {
                if (histories.length>i+2) {
                    String tmpCode = histories[i];
                    String tmpPot = histories[i+1];
                    String tmpLik = histories[i+2];
                    if(remedyIndex.containsKey(tmpCode)){
                        AnalyzerActivity.AnalyzerRemedy remedy = remedyIndex.get(tmpCode);
                        if (remedy != null) {
                            if(langCode.equals(stringTable.get(49))) {
                                tmpCode =  remedy.getCode();
                            }else{
                                tmpCode =  remedy.getLabel();
                            }
                        }
                    }
                    sb.append(sr).append(stringTable.get(472)).append(tmpCode).append(stringTable.get(245)).append(tmpPot).append(stringTable.get(367)).append(tmpLik).append(stringTable.get(473));
                    sr++;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Fills the form from encrypted settings, the encrypted patient record, the selected symptoms
     * and the remedy history. Both records decrypt to entries mapped by their label, which ends
     * with the stringTable.get(180) separator included; the first eleven settings keys fill the
     * doctor and chamber fields, and six patient labels fill the patient fields.
     */
    private void populateFormFields() {

        // Decrypt settings values
        HashMap<String,String> settingsMap = new HashMap<>();
        ArrayList<String> settingsKey = new ArrayList<>();
        // Each key entry is cut back to its label plus the separator, matching the map keys built
        // below, which keep the separator too.
        for(String key : stringTable.get(316).split(stringTable.get(4))) {
            settingsKey.add(key.split(stringTable.get(180))[0] + stringTable.get(180));
        }
        String settingsValue = AesCipher.decrypt(LMA.getPass(),prefs.getString(MainActivity.getKey(stringTable.get(317)),stringTable.get(366))).getData();
        if(settingsValue!=null && settingsValue.length()>2) {
            for(String val : settingsValue.split(stringTable.get(0), -1)) {
                // Entries of two characters or fewer are skipped as empty.
                if(val.length()>2) {
                    // With no separator, indexOf gives -1, so labelEnd is 0 and the whole entry is
                    // stored as the value under an empty label.
                    int labelEnd = val.indexOf(stringTable.get(180)) + 1;
                    settingsMap.put(val.substring(0, labelEnd), val.substring(labelEnd));
                }
            }
        }

        // Decrypt patient record
        HashMap<String,String> patientMap = new HashMap<>();
        String patientValue = AesCipher.decrypt(LMA.getPass(),prefs.getString(MainActivity.getKey(stringTable.get(27)),stringTable.get(366))).getData();
        if(patientValue!=null && patientValue.length()>2) {
            for(String val : patientValue.split(stringTable.get(0), -1)) {
                if(val.length()>2) {
                    int labelEnd = val.indexOf(stringTable.get(180)) + 1;
                    patientMap.put(val.substring(0, labelEnd), val.substring(labelEnd));
                }
            }
        }


        int[] viewIds = {
                R.id.org_name,
                R.id.doctor_name,
                R.id.doctor_title_degree,
                R.id.doctor_speciality,
                R.id.doctor_phone,
                R.id.chembar_address,
                R.id.chembar_city,
                R.id.chembar_phone,
                R.id.chembar_mail,
                R.id.doctor_visit_time,
                R.id.footer_text,
                R.id.pat_name,
                R.id.pat_care_of,
                R.id.pat_addr,
                R.id.pat_serial,
                R.id.pat_age,
                R.id.pat_date,
                R.id.main_complains,
                R.id.pathological_info,
                R.id.complement_or_recommendation,
                R.id.et_prescribed_remedies
                };



        // Must stay index-aligned with viewIds (21 entries). 0–10 come from settings, 11–16 from
        // the patient, and 17–20 stay null because those fields are filled separately below.
        String[] viewEntryString = {
                settingsMap.get(settingsKey.get(0)),
                settingsMap.get(settingsKey.get(1)),
                settingsMap.get(settingsKey.get(2)),
                settingsMap.get(settingsKey.get(3)),
                settingsMap.get(settingsKey.get(4)),
                settingsMap.get(settingsKey.get(5)),
                settingsMap.get(settingsKey.get(6)),
                settingsMap.get(settingsKey.get(7)),
                settingsMap.get(settingsKey.get(8)),
                settingsMap.get(settingsKey.get(9)),
                settingsMap.get(settingsKey.get(10)),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        };

        // Each found value is prefixed with the caption at stringTable.get(318 + i), so labels and
        // caption indices must stay in matching order. Example: i = 3 writes slot 14 with caption
        // 321.
        String[] patientLabels = {stringTable.get(453),stringTable.get(454),stringTable.get(455),stringTable.get(447),stringTable.get(456),stringTable.get(468)};

        for(int i=0;i<patientLabels.length;i++){
            String value = patientMap.get(patientLabels[i]);
            if(value!=null) {
                viewEntryString[11+i] = stringTable.get(318+i)+value;
            }
        }


        EditText editText;
        for (int i = 0; i < viewIds.length; i++) {
            editText = findViewById(viewIds[i]);
            // A view absent from the layout, or a field with no stored value, keeps its layout
            // text.
            if(editText==null) continue;
            if(viewEntryString[i]==null) continue;
            editText.setText(viewEntryString[i]);
        }

        // Construct pathological info string
        StringBuilder sb = new StringBuilder();
        // The first two vitals are followed by the stringTable.get(367) separator and the last has
        // none; each is appended only when stored.
        sb.append(stringTable.get(366));
        String bloodPressure = patientMap.get(stringTable.get(469));
        if(bloodPressure!=null) sb.append(stringTable.get(326)).append(bloodPressure).append(stringTable.get(367));
        String heartRate = patientMap.get(stringTable.get(470));
        if(heartRate!=null) sb.append(stringTable.get(327)).append(heartRate).append(stringTable.get(367));
        String respiratoryRate = patientMap.get(stringTable.get(471));
        if(respiratoryRate!=null) sb.append(stringTable.get(328)).append(respiratoryRate);

        EditText editText2 = findViewById(R.id.pathological_info);
        // Overwritten even when no vitals are stored; slot 18 of viewEntryString is null, so the
        // loop above set nothing here.
        editText2.setText(sb.toString());


        // Symptom list
        Set<String> selected = MainComplainActivity.loadSelectedKeys(prefs,activity);
        StringBuilder symptomList = new StringBuilder();
        // Order follows the Set that loadSelectedKeys returns, and every symptom, including the
        // last, is followed by the separator.
        if(!selected.isEmpty()) for (String symptom : selected) {
            symptomList.append(symptom).append(stringTable.get(367));
        }
        editText2 = findViewById(R.id.main_complains);
        editText2.setText(symptomList.toString());


        // Prescription list
        String prescribedRemedies = buildRemediesText(activity, prefs, stringTable, langCode);
        // A result of length 0 or 1 leaves the field's layout text in place.
        if(prescribedRemedies.length()>1) {
            editText2 = findViewById(R.id.et_prescribed_remedies);
            editText2.setText(prescribedRemedies);
        }

    }



    /**
     * Writes the view to a fixed file name in a folder under the app's external files directory,
     * replacing any earlier capture, then asks the media scanner to index it. Returns the file, or
     * null after a toast when the folder or file cannot be created, or after an IOException while
     * writing.
     */
    private File saveViewAsPng(Context context, View v) {
        v.setDrawingCacheEnabled(true);
        // getExternalFilesDir needs no storage permission and its contents are removed with the
        // app.
        File kanabDir = new File(context.getExternalFilesDir(null), stringTable.get(45));

        if(!kanabDir.exists()){
            if(!kanabDir.mkdirs()){
                Toast.makeText(activity, stringTable.get(476), Toast.LENGTH_LONG).show();
                return null;
            }
        }
        String myPath = kanabDir.getPath()+File.separator+stringTable.get(477);
        File file = new File(myPath);
        // Deleting first lets createNewFile succeed for the same path; if the delete fails,
        // createNewFile returns false and the toast branch returns null.
        if (file.exists()) {
            file.delete();
        }

        Bitmap bitmap = drawViewToBitmap(v);

        try {
            if(file.createNewFile()) {
                // Try-with-resources closes the stream even if compress throws; quality 100 is
                // ignored for PNG, which is lossless.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                }
            }else{
                Toast.makeText(activity,stringTable.get(478),Toast.LENGTH_SHORT).show();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        scanMediaFile(context,file.getAbsolutePath());
        return file;
    }

    // Let the media scanner index the saved file
    private void scanMediaFile(Context context, String filePath) {
        try {
            // The completion callback is empty, so the caller goes on without waiting for the
            // scan.
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null, (path, uri) -> {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // Inflating into contentFrame makes the findViewById calls here and in populateFormFields
        // resolve against the prescription layout.
        layoutInflater.inflate(R.layout.prescription, contentFrame);

        this.setTitle(stringTable.get(315));


        AdRequest adRequest = new AdRequest.Builder().build();
        adView = contentFrame.findViewById(R.id.mAdView);
        adView.loadAd(adRequest);

        // The listener only reveals the banner on a successful load, so a failed load leaves the
        // view at its layout visibility.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // Fields are filled once; anything the user types afterwards stays in the views and is
        // captured when the form is drawn.
        populateFormFields();

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.add(0, R.id.action_confirm, Menu.NONE, stringTable.get(474));
        // SHOW_AS_ACTION_NEVER places the confirm item in the overflow menu.
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id ==R.id.action_confirm) {
            // Moving focus to another field and then clearing it leaves no field focused, so no
            // cursor is shown when the form is drawn.
            findViewById(R.id.doctor_phone).requestFocus();
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }

            // The 100 ms delay lets the focus change redraw before the form is measured and
            // captured.
            new Handler().postDelayed(() -> {
                openFileWithViewer();
            }, 100);

            return true;
        }else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forces the view to wrap its content, measures it with UNSPECIFIED specs so it takes its full
     * natural size even beyond the screen, lays it out from the origin at that size and draws it
     * into a bitmap of the same size. The second layout call reuses the bounds just set, so the
     * view keeps them, and drawViewToBitmap reads them through getWidth and getHeight.
     */
    public Bitmap measureViewToBitmap(final View v) {
        ViewGroup.LayoutParams layoutParams=v.getLayoutParams();
        layoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width=ViewGroup.LayoutParams.WRAP_CONTENT;
        v.setLayoutParams(layoutParams);

        int measureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        v.measure(measureSpec, measureSpec);

        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }
}
