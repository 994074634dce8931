package com.selrovik.ahmad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * The app's start: a grid with a button for each sound, and a panel that slides up with a Stop
 * button while a sound plays.
 */
public class SoundboardActivity extends Activity {
	private SlidingPanel panel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soundboard);
		panel = findViewById(R.id.panel);
		// EXPAND adds the tracks to the current playlist's metadata, so there must be one.
		if (PlaylistManager.getCurrentPlaylist() == null)
			PlaylistManager.setCurrentPlaylist(new Playlist.Expander("soundboard", getString(R.string.app_name)).build());
		// The manager hands the expanded playlist to AudioService, which SoundboardService plays from.
		var expand = new Intent(PlaylistManager.getPackagePrefix() + "action.EXPAND", null, this, PlaylistManager.class);
		expand.putExtra("com.selrovik.ahmad.PlaylistManager.extra.FILES_RES_ID", R.array.soundboard_files);
		expand.putExtra("com.selrovik.ahmad.PlaylistManager.extra.TITLES_RES_ID", R.array.soundboard_titles);
		expand.putExtra("com.selrovik.ahmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.soundboard_descriptions);
		expand.putExtra("com.selrovik.ahmad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.soundboard_track_types);
		startService(expand);
		final String[] titles = getResources().getStringArray(R.array.soundboard_titles);
		// Created in code: a RecyclerView written in a layout does not inflate in this build.
		var grid = new RecyclerView(this);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new Button(parent.getContext())) {};
			}
			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
				var button = (Button) holder.itemView;
				button.setText(titles[position]);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						var play = new Intent("com.example.soundapp.soundboard.action.PLAY", null, SoundboardActivity.this, SoundboardService.class);
						startService(play.putExtra("com.example.soundapp.extra.TRACK", position));
						panel.slide(true, true);
					}
				});
			}
			@Override
			public int getItemCount() {
				return titles.length;
			}
		});
		// Behind the panel, so the panel slides up over the grid.
		((ViewGroup) findViewById(R.id.soundboard)).addView(grid, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startService(new Intent("com.example.soundapp.soundboard.action.STOP", null, SoundboardActivity.this, SoundboardService.class));
				panel.slide(false, true);
			}
		});
	}
}
