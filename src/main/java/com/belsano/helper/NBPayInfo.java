/*
 * Mutable bean for one order: the game's order id, goods data, amount, unit name, quantity and a
 * free extra string. NB.pay copies each field into a form parameter of the order request.
 */
package com.belsano.helper;

public class NBPayInfo {
    /**
     * A String field left null is sent as an empty value, because NBHTTP.request encodes null as
     * "".
     */
    private String cpOrderId;
    private String goodsId;
    private String goodsName;
    private String goodsDesc;
    /**
     * An unset int field defaults to 0 and is sent as "0".
     */
    private int orderAmount;
    private String unitName;
    private int goodsNum;
    private String cpExtra;

    public String getCpOrderId() { return cpOrderId; }
    public void setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; }
    public String getGoodsId() { return goodsId; }
    public void setGoodsId(String goodsId) { this.goodsId = goodsId; }
    public String getGoodsName() { return goodsName; }
    public void setGoodsName(String goodsName) { this.goodsName = goodsName; }
    public String getGoodsDesc() { return goodsDesc; }
    public void setGoodsDesc(String goodsDesc) { this.goodsDesc = goodsDesc; }
    /** 分 */
    public int getOrderAmount() { return orderAmount; }
    public void setOrderAmount(int orderAmount) { this.orderAmount = orderAmount; }
    public String getUnitName() { return unitName; }
    public void setUnitName(String unitName) { this.unitName = unitName; }
    public int getGoodsNum() { return goodsNum; }
    public void setGoodsNum(int goodsNum) { this.goodsNum = goodsNum; }
    public String getCpExtra() { return cpExtra; }
    public void setCpExtra(String cpExtra) { this.cpExtra = cpExtra; }
}
