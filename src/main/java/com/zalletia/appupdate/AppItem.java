/*
 * Plain holder for one app entry read from the settings XML, with an id taken from a counter that
 * rises by one per instance in creation order.
 */
package com.zalletia.appupdate;

public class AppItem{
	
	public String displayName;
    public String packageName;
    public String bg;
    public int id;
    static int UUID = 0;

    public AppItem(){
        this.id = UUID ++;
    }

    public AppItem(String bg, String packageName){
        this();
        this.bg = bg;
        this.packageName = packageName;
    }

    /**
     * Defers to Object, so two items are equal only when they are the same instance.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return id + ":" + bg + ":" + packageName + ":" + displayName;
    }

}
