/*
 * Shows one row per analyzer remedy, with the capitalised remedy code on the start side and a
 * frequency and score label on the end side. Tapping the label opens a dialog. The dialog collects
 * every name in itemsByName that shares the tapped remedy's code. It then scans each rubric's
 * remedy list for those names and writes one HTML line per match, with a prefix picked by the
 * degree and the symptom in the chosen language.
 */
package app.garrevio.mirrorlite.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.garrevio.mirrorlite.R;
import app.garrevio.mirrorlite.activity.AnalyzerActivity;
import app.garrevio.mirrorlite.activity.RepViewerListActivity;
import app.garrevio.mirrorlite.model.Rubric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemedyAdapter extends ArrayAdapter<AnalyzerActivity.AnalyzerRemedy> {
	private Context context;
	private ArrayList<String> strings;
	private HashMap<String, Rubric> rubrics;
	private String language;
	/**
	 * Every remedy keyed by name; the dialog searches all of its values to find names that share
	 * one code.
	 */
	private HashMap<String, AnalyzerActivity.AnalyzerRemedy> itemsByName;
	
	public RemedyAdapter(Context context, List<AnalyzerActivity.AnalyzerRemedy> remedies, HashMap<String, AnalyzerActivity.AnalyzerRemedy> itemsByName, HashMap<String, Rubric> rubrics, String language, ArrayList<String> strings) {
		super(context, -1, remedies);
		this.context = context;
		this.rubrics = rubrics;
		this.language = language;
		this.strings = strings;
		this.itemsByName = itemsByName;
	}
	
	private RelativeLayout createRowLayout(Context context) {
		// Get the screen's density scale
		final float scale = context.getResources().getDisplayMetrics().density;
	    // The relative layout where all elements of row are put
	    RelativeLayout rl_row = new RelativeLayout(context);
	    // set the layout params
	    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
	            AbsListView.LayoutParams.WRAP_CONTENT,
	            AbsListView.LayoutParams.WRAP_CONTENT);
	    // Overrides the WRAP_CONTENT width passed above, so the row spans the list width.
	    layoutParams.width = AbsListView.LayoutParams.MATCH_PARENT;
	    rl_row.setBackground(context.getResources().getDrawable(R.drawable.rowbackgroundselector));
	    int dps = 5;
	    int padding_5dp = (int) (dps * scale + 0.5f);
	    rl_row.setPaddingRelative(0, padding_5dp, 0, padding_5dp);
	    rl_row.setLayoutParams(layoutParams);
		// Symptoms
		TextView tv_symptoms = new TextView(context);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT,
	            RelativeLayout.LayoutParams.WRAP_CONTENT);
	    int padding_10dp = (int) ((10) * scale + 0.5f);
	    tv_symptoms.setPaddingRelative(padding_10dp, padding_10dp, padding_10dp, padding_10dp);
	    // set id
	    tv_symptoms.setId(R.id.symptoms);
	    
	    // set the layout params
	    params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	    params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
	    // At density 2.0 this end margin is (int)(40 + 0.5) = 40 px.
	    params.setMarginEnd((int) ((20) * scale + 0.5f));

	    tv_symptoms.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
	    tv_symptoms.setTextColor(context.getResources().getColor(R.color.colorTextSmall));
	    tv_symptoms.setTextSize(18);
	    rl_row.addView(tv_symptoms);

	    // apply the layout params
	    tv_symptoms.setLayoutParams(params);
		// Remedy name
		TextView tv_remname = new TextView(context);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tv_remname.setMaxLines(1);
		tv_remname.setPaddingRelative(padding_5dp, 0, 0, 0);
		// set id
		tv_remname.setId(R.id.tv_remname);
		// Together with one max line, this caps long remedy names at 200dp.
		tv_remname.setMaxWidth((int) ((200) * scale + 0.5f));

		// set the layout params
		params2.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
		params2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		tv_remname.setTextColor(context.getResources().getColor(R.color.colorTextLarge));
		tv_remname.setTextSize(18);
		rl_row.addView(tv_remname);

		tv_remname.setLayoutParams(params2);

		return rl_row;
	   }
	/**
	 * A null entry opens no dialog, which matters because getView attaches this listener even when
	 * the item is null.
	 */
	private void showRemedyDialog(AnalyzerActivity.AnalyzerRemedy remedyEntry, View v) {
		if (remedyEntry != null) {
			String remCode = remedyEntry.getCode();
			ArrayList<String> remNames = new ArrayList<>();
			for (AnalyzerActivity.AnalyzerRemedy re : itemsByName.values())
			{
				if (re.getCode().equals(remCode))
					remNames.add(re.getName().replace(strings.get(181), strings.get(366)));
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(Html.fromHtml(buildRemedyText(remNames, rubrics, language)));
			builder.setTitle(RepViewerListActivity.capitalizeWords(remedyEntry.getCode()));
			builder.setIcon(R.mipmap.ic_launcher);
			// The empty handler is enough, since an AlertDialog button dismisses the dialog on its
			// own.
			builder.setPositiveButton(strings.get(94), (dialog, id) -> {
				// User clicked OK button
			});
			builder.show();
		}

	}
	private String buildRemedyText(ArrayList<String> remNames, HashMap<String, Rubric> rubrics, String language) {
		StringBuilder remedyDesc = new StringBuilder();
		// HashMap iteration order sets the order of lines in the dialog, not the order in which
		// rubrics were added.
		for (Rubric r : rubrics.values()) {
			String lineReps = r.getRemedies();
			String symptom;
			if (language.equals(strings.get(49)))
				symptom = r.getSymptomEn();
			else
				symptom = r.getSymptomBn();
			// Each remedy token splits into a degree and a code in either order, and a
			// one-character first part is taken as the degree. For example, ["3","x1"] gives
			// degree 3 and code "x1", while ["x1","2"] gives degree 2. A token without a second
			// part, or with a non-numeric degree, throws.
			String[] reps = lineReps.split(strings.get(179));
			for (String rem : reps) {
				String[] parts = rem.split(strings.get(180));
				String remCode;
				int degree;
				if (parts[0].length() == 1)
				{
					degree = Integer.parseInt(parts[0]);
					remCode = parts[1];
				}
				else
				{
					degree = Integer.parseInt(parts[1]);
					remCode = parts[0];
				}

				remCode = remCode.replace(strings.get(181), strings.get(366));
				for (String remName : remNames)
				{
					// A name match with degree 1 to 5 appends its prefix, the symptom and two
					// separators. Any other degree breaks out without appending. Either way the
					// name loop ends, so a token adds at most one line.
					if (remCode.equals(remName)) {
						if (degree == 1) {
							remedyDesc.append(strings.get(183));
						} else if (degree == 2) {
							remedyDesc.append(strings.get(184));
						} else if (degree == 3) {
							remedyDesc.append(strings.get(185));
						} else if (degree == 4) {
							remedyDesc.append(strings.get(186));
						} else if (degree == 5) {
							remedyDesc.append(strings.get(187));
						} else
							break;
						remedyDesc.append(symptom).append(strings.get(188)).append(strings.get(266));
						break;
					}
				}
			}
		}
		return remedyDesc.toString();
	}
	
	// This is what gets called every 
		// time ListView requests a row
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			 // Get the remedy for this view
			AnalyzerActivity.AnalyzerRemedy remedyEntry = getItem(position);
 
	        // Reference to the remedy name TextView widget.
			RelativeLayout rl_row = createRowLayout(context);
			TextView tv_remnameView = rl_row.findViewById(R.id.tv_remname);
			TextView tv_remFreq = rl_row.findViewById(R.id.symptoms);
			if (remedyEntry != null) {
				tv_remnameView.setText(RepViewerListActivity.capitalizeWords(remedyEntry.getCode()));
				tv_remFreq.setText(String.format(strings.get(182),
						remedyEntry.getFrequency(),
						remedyEntry.getScore()));
			}

			// The listener is bound on each call, because rows are built fresh and convertView is
			// never reused.
			tv_remFreq.setOnClickListener(v -> showRemedyDialog(remedyEntry, v));

			return rl_row;
		}

}
