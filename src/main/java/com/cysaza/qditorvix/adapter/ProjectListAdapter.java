/*
 * Drives the project list of MyWorkActivity: each row shows a project's thumbnail, name, creation
 * time and duration, plus an operation panel that an operate icon opens and closes. Three lists
 * share one index: mProjectList holds the projects, clickedList holds each row's panel-open flag,
 * and bitmapList holds each row's thumbnail loader for PROJECT_PATH/<name>.png. setProjectList
 * must run before rows are bound, removeItem shrinks the two side lists, and releaseRes drops
 * everything. A single onClick serves every button; it reads the row position from the
 * R.string.fileIndex tag and passes edit, share and delete on to the activity or FiveEditActivity.
 */
package com.cysaza.qditorvix.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.media.cysaza.Project;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.MyWorkActivity;
import com.cysaza.qditorvix.bean.ProjectInfo;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.cysaza.qditorvix.util.StorageUtil;
import com.cysaza.qditorvix.util.TransformTimeUtil;
import com.cysaza.qditorvixww.ui.BitmapView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectListAdapter extends BaseAdapter implements View.OnClickListener {
    
    private MyWorkActivity mRefActivity;
    private List<ProjectInfo> mProjectList;
    /**
     * The activity's current project, read once at construction; its name and mNewSaved flag
     * decide whether that project's thumbnail is reloaded.
     */
    Project mProject;
    /**
     * One flag per row, true while that row's operation panel is open, so a recycled view can
     * restore the right panel state.
     */
    private ArrayList<Boolean> clickedList = new ArrayList<Boolean>();
    /**
     * The panel last opened through an operate icon, kept so that tapping a thumbnail can close
     * it.
     */
    RelativeLayout relativeOption;
    
    
    private static final int THUMB_W = 512;
    private static final int THUMB_H = 384;
    /**
     * One thumbnail loader per project, at the same index as mProjectList.
     */
    private ArrayList<BitmapView> bitmapList = new ArrayList<BitmapView>();
    
    public ProjectListAdapter(MyWorkActivity openProjectAct) {
        mRefActivity = openProjectAct;
        mProject = mRefActivity.mProject; 
        
    }


    /**
     * Releases the old loaders, then rebuilds the flags as all false and creates one loader per
     * project sized 512x384. The bitmaps are not loaded here but on the first bind of each row.
     */
    public void setProjectList(List<ProjectInfo> projectLists) {
        for (int i = 0; i < bitmapList.size(); i++) {
            BitmapView bmpView = bitmapList.get(i);
            bmpView.finalize();
        }
        bitmapList.clear();
        relativeOption = null;
        clickedList.clear();
        mProjectList = projectLists;
        for (int i = 0; i < mProjectList.size(); i++) {
            clickedList.add(false);
            String pFilePath = StorageUtil.PROJECT_PATH + File.separator
                    + projectLists.get(i).getName() + ".png";
            BitmapView bmpView = new BitmapView(pFilePath);
            bmpView.setBmpSize(THUMB_W, THUMB_H);
            bitmapList.add(bmpView);
        }
    }

    @Override
    public int getCount() {
        // Before setProjectList has run, the list shows no rows.
        return mProjectList == null ? 0 : mProjectList.size();
    }

    @Override
    public Object getItem(int position) {
        return mProjectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
  
    /**
     * Only the two side lists shrink here, so the caller removes the same index from the project
     * list. remove(int) removes by index, not by the Boolean value. The open panel is forgotten,
     * as its row may now stand past the end.
     */
    public void removeItem(int index)
    {
        relativeOption = null;
        clickedList.remove(index);
        BitmapView bmpView = bitmapList.get(index);
        bmpView.finalize();
        bitmapList.remove(index);
    }
    
    
    public void releaseRes()
    {
    	// After this, clickedList and bitmapList are null, so it should be called only once the
    	// adapter is no longer used.
    	clickedList.clear();
    	clickedList = null;
    	if(mProjectList != null)
    	{
    	    mProjectList.clear();
    	    mProjectList = null;
    	}
    	for (int i = 0; i < bitmapList.size(); i++) {
            BitmapView bmpView = bitmapList.get(i);
            bmpView.finalize();
        }
    	bitmapList.clear();
        bitmapList = null;
    }
    


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProjectView projectView;
    
        if (convertView == null) {
            projectView = new ProjectView();
            // Listeners are attached once per created view; the position tags set on each bind
            // tell onClick which row was tapped.
            convertView = View.inflate(mRefActivity, R.layout.project_item_view, null);

            projectView.lineOperate = (RelativeLayout) convertView.findViewById(R.id.line_operate);
            projectView.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
            projectView.btnDelete = (Button) convertView.findViewById(R.id.btn_delete);
            projectView.btnShare = (Button) convertView.findViewById(R.id.btn_share);
            projectView.ivContent = (ImageView) convertView.findViewById(R.id.iv_content);
            projectView.ivPlay = (ImageView) convertView.findViewById(R.id.iv_play);
            projectView.ivOperate = (ImageView) convertView.findViewById(R.id.project_operate);

            projectView.tvName = (TextView) convertView.findViewById(R.id.project_name);
            projectView.tvCreate = (TextView) convertView.findViewById(R.id.tv_create);
            projectView.tvDuration = (TextView) convertView.findViewById(R.id.tv_duration);
            
            convertView.setTag(projectView);
            
            projectView.btnEdit.setOnClickListener(this);
            projectView.btnDelete.setOnClickListener(this);
            projectView.btnShare.setOnClickListener(this);
            projectView.ivPlay.setOnClickListener(this);
            projectView.ivOperate.setOnClickListener(this);
            projectView.ivContent.setOnClickListener(this);
            // The play icon is hidden in every newly created row.
            projectView.ivPlay.setVisibility(View.GONE);
            
        } else {
            projectView = (ProjectView) convertView.getTag();
        }
        
        
        // Panel visibility is restored from the flag because this view may last have shown another
        // row.
        if (clickedList.get(position))
        {
            projectView.lineOperate.setVisibility(View.VISIBLE);
        }
        else
        {
            projectView.lineOperate.setVisibility(View.GONE);
        }

        ProjectInfo pInfo = mProjectList.get(position);
        if (pInfo == null)
            Log.d("Memory", "ProjectInfo=null, position=" + position);
        else
        {
            List<String>filePaths = pInfo.getProjectFilePaths();
            if (filePaths == null || filePaths.size() == 0)
                Log.d("Memory", "filePaths=null, position=" + position);
            // A project without files is bound as well, so its row shows it and acts on it.
            //for project operation
            projectView.ivOperate.setTag(R.string.fileIndex, position);
            //for project content play
            projectView.ivPlay.setTag(R.string.fileIndex, position);
            //for project content thumbnail
            projectView.ivContent.setTag(R.string.fileIndex, position);
            //for project edit in operation
            projectView.btnEdit.setTag(R.string.fileIndex, position);
            projectView.btnDelete.setTag(R.string.fileIndex, position);
            projectView.btnShare.setTag(R.string.fileIndex, position);

            //get the thumb picture file path
            String pFilePath = StorageUtil.PROJECT_PATH + File.separator
                    + pInfo.getName() + ".png";
            // A row whose name matches the activity's current project is reloaded while mNewSaved
            // is true; for example, with current project "A" newly saved, row "A" reloads its
            // thumbnail on each bind, while every other row loads once and then reuses it.
            boolean useCache = true;
            if (pInfo.getName().equals(mProject.mName))
                useCache = mProject.mNewSaved?false:true;
            
            // This relies on bitmapList having the same length and order as mProjectList.
            BitmapView bmpView = bitmapList.get(position);
            if (bmpView.mLoad) {
                if (!useCache)
                    bmpView.reloadBitmap();
            } else {
                bmpView.loadBitmap();
            }
            // If loading yields no bitmap, the row shows the layout's grey again.
            if (null != bmpView.mBmp) {
                projectView.ivContent.setBackgroundDrawable(new BitmapDrawable(bmpView.mBmp));
            } else {
                projectView.ivContent.setBackgroundColor(Color.LTGRAY);
            }
            
            projectView.tvName.setText(pInfo.getName());
            projectView.tvCreate.setText(pInfo.getCreateTime());
            projectView.tvDuration.setText(TransformTimeUtil.transformSecond2Str(pInfo.getDuration()));
        }
        return convertView;
    }
    
    @Override
    public void onClick(View v) {
        Integer indexTag = (Integer) v.getTag(R.string.fileIndex);
        // A view without a position tag is treated as row 0.
        int index = (indexTag == null) ? 0 : indexTag;

        switch (v.getId()) {
            case R.id.iv_play:
                mProjectList.get(index).getName();
                break;

            case R.id.project_operate:
                // Flips this row's panel-open flag.
                if (clickedList.get(index))
                {
                    clickedList.set(index, false);
                }
                else
                {
                    clickedList.set(index, true);
                }
                
                // The panel is found through the icon's grandparent, which must be a LinearLayout
                // containing line_operate.
                RelativeLayout lineOperate = (RelativeLayout)((LinearLayout)v.getParent().getParent()).findViewById(R.id.line_operate);
                if (lineOperate.getVisibility() == View.GONE) {
                    lineOperate.setVisibility(View.VISIBLE);
                    relativeOption = lineOperate;
                } else {
                    lineOperate.setVisibility(View.GONE);
                    relativeOption = null;
                }
                break;
                
            case R.id.iv_content:
                if (relativeOption != null) {
                    // The open panel carries no index of its own, so its row comes from the tag on
                    // its edit button.
                    clickedList.set((Integer) relativeOption.findViewById(R.id.btn_edit).getTag(R.string.fileIndex), false);
                    relativeOption.setVisibility(View.GONE);
                    relativeOption = null;
                }
                break;
                
            // Edit resets the row's flag and hides the panel, which must be the button's direct
            // RelativeLayout parent. It then opens the project in FiveEditActivity with its name
            // and file list, and the result comes back under FIVE_EDIT_RESULT_CODE.
            case R.id.btn_edit: {
                //left the operation
                clickedList.set(index, false);
                ((RelativeLayout) v.getParent()).setVisibility(View.GONE);
                //open the project in edit mode
                String proName = mProjectList.get(index).getName();
                Intent iOpen = new Intent(mRefActivity, FiveEditActivity.class);
                iOpen.putExtra("openProject", true);
                iOpen.putExtra("projectName", proName);
                iOpen.putExtra("fileList", mProjectList.get(index).getProjectFilePaths());
                mRefActivity.startActivityForResult(iOpen, MyWorkActivity.FIVE_EDIT_RESULT_CODE);
            }
                break;
            
            case R.id.btn_share: {
                ProjectInfo pShareInfo = mProjectList.get(index);
                // Share is handled by the activity, and then the row's panel is closed.
                mRefActivity.shareCurrentVideo(pShareInfo);
                clickedList.set(index, false);
                ((RelativeLayout) v.getParent()).setVisibility(View.GONE);
            }
                break;

            case R.id.btn_delete: {
                ProjectInfo pDeleteInfo = mProjectList.get(index);
                // The row's flag is cleared before the activity is asked to delete the project at
                // this index.
                clickedList.set(index, false);
                mRefActivity.deleteProject(pDeleteInfo, index);
                ((RelativeLayout) v.getParent()).setVisibility(View.GONE);
            }
                break;

            default:
                break;
        }

    }

    /**
     * Holds a row's child views; it is stored as the row's tag so that recycled rows skip the
     * lookups.
     */
    class ProjectView {
        ImageView ivContent;
        ImageView ivPlay;
        ImageView ivOperate;
        ImageView ivSelect;
        TextView tvName;
        TextView tvCreate;
        TextView tvDuration;

        RelativeLayout lineOperate;
        Button btnEdit;
        Button btnDelete;
        Button btnShare;
    }

}
