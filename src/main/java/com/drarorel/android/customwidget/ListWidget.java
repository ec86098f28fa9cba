package com.drarorel.android.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

/**
 * Base for table widgets where every child row is one item, so the item count is the child count.
 */
public abstract class ListWidget extends TableLayout {
    
    // ========================================================================
    // Data Member
    // ========================================================================
    
    // 运行时上下文
    private Context mContext;

    
    // ========================================================================
    // methods override
    // ========================================================================

    public ListWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    /**
     * 子类初始化数据调用List的相关方法
     */
    public abstract void initialView();
    
    /**
     * 获取条件列表中的一个节点
     * @param position 节点位置 
     * @return 节点数据
     */
    public abstract Object getItem(int position);
    
    /***
     * 添加条件节点到列表的最后
     * @return true 成功 false 失败
     */
    public abstract boolean addToLast();
    
    /**
     * 删除列表中最后一个节点
     * @return true 成功 false 失败
     */
    public abstract boolean subFromLast();

    /**
     * 获取列表中条件项的数量
     * @return 列表中条件项的数量
     */
    public int getCount()
    {
        // Counts every child view, so any non-item child added to the table would be counted too.
        return this.getChildCount();
    }
}
