/*
 * Fills a grid with one entry per class name in the activity_000_targets string array. Each entry
 * shows the label the package manager reports for that activity, or the raw class name when no
 * such activity is found, and a tap starts that activity. The item count, the label and the click
 * target all index the same array, so the array's order is the list's order.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Home screen ("activity_000"), the program's start and the parent of every section: one entry per
 * section, titled with that section's label, each opening that section's activity.
 */
public class Activity000 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        final String[] targets = getResources().getStringArray(R.array.activity_000_targets);
        RecyclerView list = findViewById(R.id.activity_000_list);
        // The column count comes from an integer resource, so it can differ per screen
        // configuration without code changes.
        list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.activity_000_columns)));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
                // inflated text row.
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                try {
                    ActivityInfo info = getPackageManager().getActivityInfo(
                            new ComponentName(Activity000.this, targets[position]), 0);
                    ((TextView) holder.itemView).setText(info.loadLabel(getPackageManager()));
                } catch (PackageManager.NameNotFoundException e) {
                    ((TextView) holder.itemView).setText(targets[position]);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the row is tapped rather than captured at bind
                        // time, so a recycled row opens the entry it shows now.
                        startActivity(new Intent().setComponent(
                                new ComponentName(Activity000.this, targets[holder.getAdapterPosition()])));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return targets.length;
            }
        });
    }
}
