/*
 * Adds one data string to the code and message of BaseBean.
 */
package com.clj.fastble;

public class BleDataBean extends BaseBean {

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
