package de.pelsavia.framework.module.push.utils;

/**
 * Ein Push-Service aus der Antwort von fetchServicesAndSubscriptions: Id, Name, Beschreibung und
 * Sortierung (als Text, wie der Server sie liefert).
 */
public class PushService {

    private int id;
    private String name;
    private String description;
    private String sort;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
