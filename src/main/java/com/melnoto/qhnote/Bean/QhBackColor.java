/*
 * Named page background colours, each stored as a packed ARGB int. get(int) picks a colour by
 * declaration position, and getName(int) looks one up by colour value.
 */
package com.melnoto.qhnote.Bean;

public enum QhBackColor {
    // 天蓝
    skyblue(-14839610),
    // 橄榄绿
    olivegreen(-7492834),
    // 橙黄
    golden(-2903779),
    // 暗紫
    purple(-7003521),
    // 酷灰
    coolgray(-10132123),
    // 橄榄蓝
    oliveblue(-14901123),
    // 辣酱红
    chili(-2466002),
    black75(-6184543),
    // 牛仔布
    denim(-9139278),
    // 暖灰
    warmgray(-6647921),
    // 咖啡红
    coffee(-5087927),
    plum(-7768651),
    blank(-986896);
    private int value;
    QhBackColor(int value) {
        this.value = value;
    }
    /**
     * An index outside 0 to 12 (13 constants), for example -1 or 13, returns the first constant,
     * skyblue. get(2) returns golden.
     */
    public static QhBackColor get(int index){
        for(int i=0;i<QhBackColor.values().length;i++){
          if(index == i){
              return QhBackColor.values()[i];
          }
        }
        return QhBackColor.values()[0];
    }
    /**
     * An exact value match returns that constant's name; an unknown value yields "blank".
     */
    public static String getName(int value){
        for(QhBackColor backColor:QhBackColor.values()){
            if(backColor.getValue()==value){
                return backColor.name();
            }
        }
        return blank.name();
    }
    public int getValue(){
        return value;
    }
}
