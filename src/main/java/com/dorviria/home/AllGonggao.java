package com.dorviria.home;

import com.dorviria.wy93sy.R;

/**
 * Notice article list (资讯 class 2): the list of AllAction in the allgonggao layout.
 */
public class AllGonggao extends AllAction {

    public AllGonggao() {
        classId = 2;
        layoutId = R.layout.allgonggao;
        listId = R.id.gonggao_pull_refresh_list;
        nonetId = R.id.all_gonggao_nonet_layout;
    }
}
