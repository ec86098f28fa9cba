/*
 * Builds one table row per search condition taken from a CnkiServerDataSearchConditionSet. It
 * inflates search_condition_list for each row and fills the property spinner, the text field when
 * in modify mode, and the relation spinner. The count of child rows doubles as the index of the
 * next condition. As a result, addToLast needs the data to hold one more item than there are rows,
 * and subFromLast needs it to hold one fewer. The data must therefore change first, as
 * SeniorSearchFragment does. initial clears the rows and adds one per condition until the data
 * runs out.
 */
package com.drarorel.android.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.server.CnkiServerDataSearchCondition;
import com.drarorel.android.data.server.CnkiServerDataSearchConditionSet;
import com.drarorel.android.view.MySpinner;

import java.util.List;

/**
 * 高级搜索条件集合展示控件
 */
public class ListLayout extends TableLayout {
    // ========================================================================
    // Constants
    // ========================================================================
    /**
     * 工作模式:新增
     */
    public static final int MODE_ADD        = 0;
    /**
     * 工作模式:编辑
     */
    public static final int MODE_MODIFY     = 1;

    // ========================================================================
    // Data Member
    // ========================================================================
    
    // 运行时上下文
    private Context mContext;
    private CnkiServerDataSearchConditionSet mSearchConditions;
    private int mConvertViewId;
    private List<CnkiServerDataSearchCondition> mConditionData;
    /**
     * Only MODE_MODIFY copies stored values into the text fields; in MODE_ADD they are left as
     * inflated.
     */
    private int mode;
    // ========================================================================
    // methods override
    // ========================================================================

    public ListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mConvertViewId = R.layout.search_condition_list;
    }
    /**
     * 初始化Custom Widget
     * @param data 需要显示的条件列表
     * @param mode 工作模式
     */
    public void initial(CnkiServerDataSearchConditionSet data, int mode)
    {
        mSearchConditions = data;
        mConditionData = mSearchConditions.getSearchConditionData();
        this.mode = mode;
        // After the clear, the row count is 0, so the loop that follows adds rows from index 0
        // until getItem returns null.
        removeAllViews();
        while (addToLast());
    }

    /**
     * 获取条件列表中的一个节点
     * @param position 节点位置 
     * @return 节点数据
     */
    public CnkiServerDataSearchCondition getItem(int position) {
        // Positions at or past the end yield null, which ends the adding loop in initial.
        if (position >= mConditionData.size()) {
            return null;
        }
        return mConditionData.get(position);
    }



    /***
     * 添加条件节点到列表的最后
     * @return true 成功 false 失败
     */
    public boolean addToLast()
    {

        // 取列表最后一个元素的位置加一，即新元素应该推入的位置
        int dataPos = getCount();
        // The current row count is the next data index; with 2 rows and 3 conditions, this reads
        // condition 2.
        CnkiServerDataSearchCondition item = getItem(dataPos);
        boolean bReturn = false;
        if (item != null)
        {
            // 加载view
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View convertView = inflater.inflate(mConvertViewId, null);

            // 设置view背景
            convertView.setBackgroundResource(R.color.white);

            // 填充数据
            // 根据属性值选图
            MySpinner selectType = (MySpinner)convertView.findViewById(R.id.search_senior_type_select);
            // The stored property value is used directly as the spinner position.
            selectType.setSelection(item.mProperty);

            // 填充数据内容
            switch (mode) {
            case MODE_MODIFY:
                // 设置输入框内容
                EditText editText = (EditText)convertView.findViewById(R.id.search_condition_content);
                String strContent = item.getValue();
                // A null or empty value leaves the field blank.
                if (strContent != null && !strContent.isEmpty())
                {
                    editText.setText(strContent);
                }
                else
                {
                    editText.setText("");
                }
                break;
            }
            
            // 根据关系值选关系
            MySpinner selectRelation = (MySpinner)convertView.findViewById(R.id.search_senior_relation_select);
            // A row's relation spinner shows the next condition's relation, so it joins this row
            // to the one below. Example: row 0 shows condition 1's relation, and the last row
            // shows 0. A relation of -1 is rewritten to 0 in the data itself.
            if((dataPos + 1) < mConditionData.size()) // 下一条有数据
            {
                item = getItem(dataPos + 1);
                if (item.mRelation == -1) {
                    item.mRelation = 0;
                }
                selectRelation.setSelection(item.mRelation);
            }
            else  // 没有下一条数据
            {
                selectRelation.setSelection(0);
            }


            // 视图添加至列表
            this.addView(convertView);
            bReturn = true;
        }

        return bReturn;
    }

    /**
     * 删除列表中最后一个节点
     * @return true 成功 false 失败
     */
    public boolean subFromLast()
    {
        boolean bReturn = false;

        // 判断列表中元素个数，然后都减一，即将被移除的元素的位置
        int dataPos = getCount();

        // An empty list returns false and removes nothing.
        if (dataPos > 0)
        {

            CnkiServerDataSearchCondition item = getItem(--dataPos);
            // The last row is removed only when the data no longer holds an item at its index; if
            // it still does, nothing changes and false is returned.
            if (item == null)
            {
                // 列表中删除对应元素
                this.removeViewAt(dataPos);
                bReturn = true;
            }

        }

        return bReturn;
    }

    /**
     * 获取列表中条件项的数量
     * @return 列表中条件项的数量
     */
    public int getCount()
    {
        return this.getChildCount();
    }
}
