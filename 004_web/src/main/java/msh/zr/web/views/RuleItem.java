package msh.zr.web.views;

/** What the shared rule list and form need of a rule item. */
public interface RuleItem {

    String getId();

    void setId(String id);

    String getName();

    void setName(String name);

    boolean isActive();

    void setActive(boolean active);

    String getTemplateId();

}
