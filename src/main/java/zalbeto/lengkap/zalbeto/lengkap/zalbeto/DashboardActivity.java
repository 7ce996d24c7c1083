/*
 * Shows the section titles of one resource array in a list and, on a tap, opens the section whose
 * class name sits at the same position in a second array. Two of those class names are started
 * through their own runIntent, and every other one is started directly as an activity of this app.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher screen: lists the app's sections by their titles and opens the one tapped.
 */
public class DashboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_main);

        // The tapped position indexes this array, so it must list the class names in the same
        // order as the titles array, with at least as many entries.
        final String[] classNames = getResources().getStringArray(R.array.dashboard_classes);
        ListView sections = findViewById(R.id.sections);
        sections.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (classNames[position].equals(Market243905.class.getName())) {
                    new Market243905().runIntent(DashboardActivity.this);
                } else if (classNames[position].equals(Market244379.class.getName())) {
                    new Market244379().runIntent(DashboardActivity.this);
                } else {
                    // A class name that names no activity of this app makes startActivity throw
                    // ActivityNotFoundException.
                    startActivity(new Intent().setClassName(DashboardActivity.this, classNames[position]));
                }
            }
        });
    }
}
