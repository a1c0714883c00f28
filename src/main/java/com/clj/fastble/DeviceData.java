/*
 * Adds a Devicelist list to BaseBean's code and message; unset, it is null.
 */
package com.clj.fastble;

import java.util.List;

public class DeviceData extends BaseBean {

    private List<Devicelist> list;

    public List<Devicelist> getList() {
        return list;
    }

    public void setList(List<Devicelist> list) {
        this.list = list;
    }
}
