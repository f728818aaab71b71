/*
 * Lists all stored meter records from MeterRecordCache and lets the user open, rename or delete
 * them. The title-bar toggle flips editMode, and the adapter reads it through setDeleteFlag to
 * swap each row's arrow for a delete button; notifyDataSetChanged makes the visible rows rebind.
 * Tapping a row opens FileActivity with the record's name and id, and a long press shows a rename
 * dialog that updates both the database and the in-memory record.
 */
package com.jaltabex.slidingmenu.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltabex.slidingmenu.demo.crash.ExitAppUtils;
import com.jaltabex.slidingmenu.demo.data.db.MeterRecordCache;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileManageActivity extends Activity implements View.OnClickListener{

	private TextView mTvTitle;
	private TextView mTvEdit;
	private ImageView mReturnbtn;
	private ListView mLvFileManager;
	/**
	 * Loaded once in initSource. The adapter copies it into its own list, so deletions change the
	 * adapter's list and not this one.
	 */
	List<MeterRecord> mFileList;
	FileListAdapter mFileListAdapter;
	private Context mContext;

	private Boolean editMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_manager);  
		ExitAppUtils.getInstance().addActivity(this);
		mContext = this;
		initView();
		initSource();
	}

	private void initView(){
		mTvTitle = (TextView)findViewById(R.id.topTv);
		mTvTitle.setText(R.string.file_manage_title);
		mLvFileManager = (ListView)findViewById(R.id.lv_filemanger);
		mTvEdit = (TextView)findViewById(R.id.tv_edit);
		mTvEdit.setOnClickListener(this);
		mReturnbtn= (ImageView)findViewById(R.id.module_a_3_return_btn);
		mReturnbtn.setOnClickListener(this);
	}


	private void initSource(){

		mFileList = MeterRecordCache.newInstance(this).queryAllRecords();
		mFileListAdapter = new FileListAdapter(this, mFileList);
		mLvFileManager.setAdapter(mFileListAdapter);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.module_a_3_return_btn:
			finish();
			break;

		case R.id.tip_search:
			startActivity(new Intent(this, MainActivity.class));
			finish();          
			break;

		case R.id.tv_edit:
			// Each tap toggles the mode and relabels the button as complete or edit.
			if(!editMode){
				editMode = true;
				mFileListAdapter.setDeleteFlag(editMode);
				mFileListAdapter.notifyDataSetChanged();
				mTvEdit.setText(R.string.file_compelete);
			}else{
				editMode = false;
				mFileListAdapter.setDeleteFlag(editMode);
				mFileListAdapter.notifyDataSetChanged();
				mTvEdit.setText(R.string.file_edit);
			}
			break;
		}
	}


	private class FileInfo{
		public String fileName;
		public String fileFunction;
		public String createTime;
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder{
		public TextView createtime;
		public TextView function;
		public TextView delete;
		public ImageView arrow;
	}

	private class FileListAdapter extends BaseAdapter{

		private Context mContext;
		private List<MeterRecord> mAllFile;
		private Boolean isShowDelete = false;

		public FileListAdapter(Context context, List<MeterRecord> aFile){
			this.mContext = context;
			// Must exist before updateData runs, because updateData returns early when the list is
			// null.
			mAllFile = new ArrayList<>();
			this.updateData(aFile);
		}

		@Override
		public int getCount() {
			return mAllFile.size();
		}

		@Override
		public Object getItem(int position) {
			return mAllFile.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder=null;
			if(convertView==null){

				convertView= LayoutInflater.from(mContext).inflate(R.layout.listitem_file, null);
				holder=new ViewHolder();
				holder.createtime=(TextView)convertView.findViewById(R.id.device_time);
				holder.function=(TextView)convertView.findViewById(R.id.device_function);
				holder.delete = (TextView)convertView.findViewById(R.id.tv_del);
				holder.arrow = (ImageView)convertView.findViewById(R.id.tv_arrow);
				convertView.setTag(holder);
			}
			else{
				holder=(ViewHolder)convertView.getTag();
			}
			Log.e("total", "current" + position);
			final MeterRecord fileInfo = mAllFile.get(position);
			Log.e("total", "all" + mAllFile.size());

			Log.e("file", position+new Date(fileInfo.saveTime).toString() );
			if(isShowDelete){
				holder.delete.setVisibility(View.VISIBLE);
				holder.arrow.setVisibility(View.GONE);
				// The listener is re-attached on every bind so that it captures the record
				// currently shown in this recycled row.
				holder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The record is deleted in the database first, then the same object is
						// removed from the adapter's list and the list is refreshed.
						MeterRecordCache.newInstance(mContext).deleteRecordAndItems(fileInfo.id);
						mAllFile.remove(fileInfo);
						mFileListAdapter.notifyDataSetChanged();
					}
				});
			}
			else{
				// Outside edit mode the delete view is hidden but keeps its last listener.
				holder.delete.setVisibility(View.GONE);
				holder.arrow.setVisibility(View.VISIBLE);
			}

			holder.createtime.setText(fileInfo.fileName);
			holder.function.setText(fileInfo.gear );
			convertView.setOnClickListener(new View.OnClickListener
					() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,FileActivity.class);
					intent.putExtra("FILE_NAME", fileInfo.fileName);
					// Both extras carry the record's fileName.
					intent.putExtra("FILE_DATE", fileInfo.fileName);
					intent.putExtra("RECORD_ID", fileInfo.id);
					startActivity(intent);

				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if(mContext == null){
						return false;
					}
					final EditText editor = new EditText(mContext);
					editor.setText(fileInfo.fileName);
					new AlertDialog.Builder(mContext)
							.setTitle(R.string.file_edit).setView(editor)
							.setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String text = editor.getText().toString();
									// An empty name is ignored, and the dialog closes without
									// renaming.
									if(TextUtils.isEmpty(text)){
										return;
									}
									MeterRecordCache.newInstance(mContext).updateFileNameByRecordId(fileInfo.id,text);
									// Updating the held record lets the row show the new name
									// without reloading from the database.
									fileInfo.fileName = text;
									notifyDataSetChanged();
								}
							}).setNegativeButton(R.string.main_activity_cancel, null).show();

					// Returning true consumes the long press, so the row's click listener does not
					// also fire.
					return true;
				}
			});

			return convertView;
		}
		//修改delete button是否显示
		public void setDeleteFlag(boolean isShowDelete){
			this.isShowDelete = isShowDelete;
		}

		/**
		 * Replaces the adapter's contents with a copy of aFile. The caller still has to call
		 * notifyDataSetChanged.
		 */
		public void updateData(List<MeterRecord> aFile){
			if(mAllFile == null) {
				return;
			}
			mAllFile.clear();
			mAllFile.addAll(aFile);
		}
	}
}
