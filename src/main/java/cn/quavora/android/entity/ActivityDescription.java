/*
 * Plain data holder describing a screen: the module it belongs to, its function name and its own
 * description. It can be built empty and filled through setters, or filled at once through the
 * three-argument constructor.
 */
package cn.quavora.android.entity;

/**
 * 界面（activity）描述信息实体类
 * 
 *
 */
public class ActivityDescription {

    /**
     * 所属的模块
     */
    private String belongToModule;

    /**
     * 界面的功能名称
     */
    private String funcName;

    /**
     * 界面自身的描述信息
     */
    private String selfDescription;

    public ActivityDescription() {
    }

    /**
     * Arguments are taken in the order module, function name, description and stored without
     * checks, so null values are kept as null.
     */
    public ActivityDescription(String belongToModule, String funcName, String selfDescription) {
        this.belongToModule = belongToModule;
        this.funcName = funcName;
        this.selfDescription = selfDescription;
    }

    public String getBelongToModule() {
        return belongToModule;
    }

    public void setBelongToModule(String belongToModule) {
        this.belongToModule = belongToModule;
    }

    public String getFuncName() {
        return funcName;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    public String getSelfDescription() {
        return selfDescription;
    }

    public void setSelfDescription(String selfDescription) {
        this.selfDescription = selfDescription;
    }
    
    @Override
    public String toString() {
        // Prints all three fields in a bracketed name=value form.
        return "ActivityDescription [belongToModule=" + belongToModule + ", funcName=" + funcName + ", selfDescription="
                + selfDescription + "]";
    }
}
