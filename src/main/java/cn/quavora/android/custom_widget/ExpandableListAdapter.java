/*
 * Shows a course catalog as an expandable list in which each group is a chapter map and each child
 * is a lesson map whose "type" picks the row layout and the click action. The groupArray and
 * childArray lists run in parallel by index, so childArray.get(g) holds the children of
 * groupArray.get(g). Group maps supply the chapter title, free, haveFlag, paperId and the homework
 * ids, and child maps supply videoName and videoId. Every click goes through dealClickMethod,
 * which builds a JSON string with an operateType code and passes it to the context given to the
 * constructor, so that context must implement Observer.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.utils.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Chapter maps by group index; getChildView parses "free" and "haveFlag" with
     * Integer.parseInt, so both must be integer strings.
     */
    private List<Map<String, String>> groupArray;
    /**
     * childArray.get(g) lists the children of group g, so it needs an entry for every group index
     * that the list asks about.
     */
    private List<List<Map<String, String>>> childArray;
    /**
     * Created in the constructor with the context as its only observer; dealClickMethod is the
     * only place that notifies it.
     */
    private CustomObservable customObservable;
    
    /**
     * 构造器
     * @param context 上下文
     * @param groupArray 组数据
     * @param childArray 子数据
     */
    public ExpandableListAdapter(Context context, List<Map<String, String>> groupArray, List<List<Map<String, String>>> childArray) {
        super();
        this.context = context;
        this.groupArray = groupArray;
        this.childArray = childArray;
        customObservable = new CustomObservable();
        // The context is cast to Observer, so a context that does not implement it throws
        // ClassCastException while the adapter is being built.
        customObservable.addObserver((Observer) context);
    }

//============================================【重写的方法】===============================================
    /* (non-Javadoc)
     * 重写getChild()方法
     * @see android.widget.ExpandableListAdapter#getChild(int, int)
     */
    public Object getChild(int groupPostion, int childPosition) {
        // Returns the raw child map and throws IndexOutOfBoundsException for a position outside
        // childArray.
        return childArray.get(groupPostion).get(childPosition);
    }
    
    /* (non-Javadoc)
     * 重写getChildId()方法
     * @see android.widget.ExpandableListAdapter#getChildId(int, int)
     */
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only the index inside the group, so ids repeat across groups: child 0 of every
        // group has id 0.
        return childPosition;
    }
    
    /* (non-Javadoc)
     * 重写getChildView()方法
     * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
     */
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // convertView is never reused, so a fresh row is inflated on every call.
        View v = null;
        // "type" must be an integer string, because parseInt throws NumberFormatException on null
        // or on text that is not a number.
        int type = Integer.parseInt(childArray.get(groupPosition).get(childPosition).get("type"));
        // The group values are final so that the click listeners created below can capture them.
        final int free = Integer.parseInt(groupArray.get(groupPosition).get("free"));
        final String homeworkCourseId = groupArray.get(groupPosition).get("homeworkCourseId");
        final String homeworkChapterId = groupArray.get(groupPosition).get("homeworkChapterId");
        final int haveFlag = Integer.parseInt(groupArray.get(groupPosition).get("haveFlag"));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Types 1 and 2 use the layout with an icon, and types 0 and 3 use the plain one; these
        // four values are the only ones that set v.
        if(type == 1 || type == 2) {// 测验、作业
            v = inflater.inflate(R.layout.ese_video_course_catalog_child_other_layout, null);
        } else if(type == 0 || type == 3) {// 视频、pdf
            v = inflater.inflate(R.layout.ese_video_course_catalog_child_layout, null);
        }
        // The lookups need v, which is set only for types 0 to 3, so a child must carry one of
        // those four types.
        TextView textChild = (TextView) v.findViewById(R.id.textChild);
        ImageView ivChild = (ImageView) v.findViewById(R.id.ivChild);
        if(type == 0 || type == 3) {//视频、pdf
            // Only video and PDF names pass through StringUtil.getStringSubSuffix with limit 11;
            // test and homework names are shown in full.
            textChild.setText(StringUtil.getStringSubSuffix(childArray.get(groupPosition).get(childPosition).get("videoName"), 11, "..."));
            if(type == 0) {//视频
                // A video opens directly (operateType 1 with its videoId) if the chapter is free,
                // haveFlag is 2, or it is the group's first child. For example, free=0 and
                // haveFlag=1 still play child 0, but child 1 takes the paid branch.
                if(free == 1 || haveFlag == 2 || childPosition == 0) {
                    ivChild.setVisibility(View.GONE);// 不显示图标
                    // For videos the listener sits on the whole row; the PDF, test and homework
                    // branches attach it to textChild only.
                    v.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dealClickMethod(1, "",
                                    childArray.get(groupPosition).get(childPosition).get("videoId"),
                                    childArray.get(groupPosition).get(childPosition).get("videoName"));
                        }
                    });
                } else {// 视频收费，跳转详情页
                    // The paid branch sends operateType 2 with empty ids and only the name, and it
                    // leaves the icon visible.
                    v.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dealClickMethod(2, "", "",
                                    childArray.get(groupPosition).get(childPosition).get("videoName"));
                        }
                    });
                }
            } else if(type == 3) {//PDF
                ivChild.setVisibility(View.GONE);// 不显示图标
                // Only a tap on the text fires this listener, and only the name is sent with
                // operateType 3.
                textChild.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dealClickMethod(3, "", "",
                                childArray.get(groupPosition).get(childPosition).get("videoName"));
                    }
                });
            }
        } else {//测验、作业
            if(type == 1) {//测验
                ivChild.setImageResource(R.drawable.ese_icon_test);
                textChild.setText(childArray.get(groupPosition).get(childPosition).get("videoName"));
                textChild.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // paperId comes from the group map, so every test child in one chapter
                        // sends the same paper id.
                        dealClickMethod(4,"",
                                groupArray.get(groupPosition).get("paperId"),
                                childArray.get(groupPosition).get(childPosition).get("videoName"));
                    }
                });
            } else if(type == 2) {//作业
                ivChild.setImageResource(R.drawable.ese_icon_homework);
                textChild.setText(childArray.get(groupPosition).get(childPosition).get("videoName"));
                textChild.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Homework sends the chapter's course and chapter ids, which were read
                        // from the group map before any listener was made.
                        dealClickMethod(5, homeworkCourseId, homeworkChapterId,
                                childArray.get(groupPosition).get(childPosition).get("videoName"));
                    }
                });
            }
        }
        return v;
    }
    
    /* (non-Javadoc)
     * 重写getChildrenCount()方法
     * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
     */
    public int getChildrenCount(int groupPosition) {
        // Throws IndexOutOfBoundsException if childArray has fewer entries than groupArray and the
        // list asks for a missing group.
        return childArray.get(groupPosition).size();
    }
    
    /* (non-Javadoc)
     * 重写getGroup()方法
     * @see android.widget.ExpandableListAdapter#getGroup(int)
     */
    public Object getGroup(int groupPosition) {
        return groupArray.get(groupPosition);
    }
    
    /* (non-Javadoc)
     * 重写getGroupCount()方法
     * @see android.widget.ExpandableListAdapter#getGroupCount()
     */
    public int getGroupCount() {
        return groupArray.size();
    }
    
    /* (non-Javadoc)
     * 重写getGroupId()方法
     * @see android.widget.ExpandableListAdapter#getGroupId(int)
     */
    public long getGroupId(int groupPosition) {
        // The group id is simply its position.
        return groupPosition;
    }
    
    /* (non-Javadoc)
     * 重写getGroupView()方法
     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Like child rows, group rows are inflated anew on each call and convertView is ignored.
        View v = inflater.inflate(R.layout.ese_video_course_catalog_group_layout, null);
        TextView textGroup = (TextView) v.findViewById(R.id.textGroup);
        ImageView ivGroup = (ImageView) v.findViewById(R.id.ivGroup);
        // Builds "第N讲：" with N = groupPosition + 1 (group 0 shows 第1讲) and then adds the chapter
        // name, passed to StringUtil with limit 10.
        textGroup.setText("第" + String.valueOf(groupPosition + 1) + "讲：" + StringUtil.getStringSubSuffix(groupArray.get(groupPosition).get("chapterName"), 10, "..."));
        // The arrow follows the isExpanded flag that the list passes in, so it changes only when
        // the list redraws the group.
        if(isExpanded) {//展开
            ivGroup.setImageResource(R.drawable.ese_icon_group_pull);
        } else {//收起
            ivGroup.setImageResource(R.drawable.ese_icon_group_push);
        }
        return v;
    }
    
    /**
     * 获取组视图
     * @param string
     * @return
     */
    public TextView getGenericView(String string) {
        // Builds a TextView with full width and a height of 64, left-padded by 36 and centred
        // vertically; LayoutParams and setPadding take these values in pixels.
        AbsListView.LayoutParams layoutParameters = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 64);
        TextView text = new TextView(context);
        text.setLayoutParams(layoutParameters);
        text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        text.setPadding(36, 0, 0, 0);
        text.setText(string);
        return text;
    }

    /* (non-Javadoc)
     * 重写hasStableIds()方法
     * @see android.widget.ExpandableListAdapter#hasStableIds()
     */
    public boolean hasStableIds() {
        // Returns false, since ids are positions and give no stable identity.
        return false;
    }

    /* (non-Javadoc)
     * 重写isChildSelectable()方法
     * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child counts as selectable; the real actions come from the view listeners set in
        // getChildView.
        return true;
    }

//============================================【处理点击事件】===============================================
    /**
     * 处理点击事件
     * @param operateType 操作类型：<br>
     * 1.（视频菜单之）点击视频<br>2.（视频菜单之）立即购买<br>3.（视频菜单之）PDF<br>
     * 4.（视频菜单之）点击测验<br>5.（视频菜单之）点击作业<br>
     * @param par 作业，课程ID
     * @param par2 作业，章节ID；测验，试卷ID；视频，视频ID
     * @param videoName 标题
     */
    private void dealClickMethod(int operateType, String par, String par2, String videoName) {
        // The change flag is set before the payload is built, as in every notify in these
        // adapters.
        customObservable.setChangeFlag(true);
        JSONObject jo = new JSONObject();
        // A JSONException is only printed, and whatever fields were already put still get sent.
        try{
            jo.put("operateType", operateType);
            jo.put("par", par);
            jo.put("par2", par2);
            jo.put("videoName", videoName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Observers receive a String rather than the JSONObject, for example
        // {"operateType":5,"par":"c1","par2":"h2","videoName":"x"}.
        customObservable.notifyObservers(String.valueOf(jo));
    }
}
