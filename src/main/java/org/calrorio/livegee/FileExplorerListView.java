package org.calrorio.livegee;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists one folder: ".." first when there is a parent, then the folders (ending in "/"), then the
 * files. A folder tap enters it, a file tap reports the folder path and the file name.
 */
public class FileExplorerListView extends ListView {
	private String mPath = "/";
	private ArrayList<String> mList = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private OnPathChangedListener mOnPathChangedListener = null;
	private OnFileSelectedListener mOnFileSelectedListener = null;

	public FileExplorerListView(Context context) {
		super(context);
		mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mList);
		setAdapter(mAdapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = mList.get(position);
				if (name.equals("..")) {
					setPath(new File(mPath).getParent());
				} else if (name.endsWith("/")) {
					setPath(mPath + name);
				} else if (mOnFileSelectedListener != null) {
					mOnFileSelectedListener.onSelected(mPath, name);
				}
			}
		});
	}

	/**
	 * Lists path, which afterwards ends in "/", and tells the path listener.
	 */
	public void setPath(String path) {
		mPath = path.endsWith("/") ? path : path + "/";
		mList.clear();

		if (new File(mPath).getParent() != null)
			mList.add("..");

		File[] files = new File(mPath).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files)
				if (f.isDirectory())
					mList.add(f.getName() + "/");
			for (File f : files)
				if (!f.isDirectory())
					mList.add(f.getName());
		}
		mAdapter.notifyDataSetChanged();

		if (mOnPathChangedListener != null)
			mOnPathChangedListener.onChanged(mPath);
	}

	public void setOnPathChangedListener(OnPathChangedListener listener) {
		mOnPathChangedListener = listener;
	}

	public void setOnFileSelected(OnFileSelectedListener listener) {
		mOnFileSelectedListener = listener;
	}
}
