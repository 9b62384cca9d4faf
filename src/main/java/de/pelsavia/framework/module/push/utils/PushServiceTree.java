package de.pelsavia.framework.module.push.utils;

/**
 * Ein Push-Service-Ast: wird als Eintrag angezeigt, der eine Unterseite mit seinen Services öffnet.
 */
public class PushServiceTree extends PushService {

    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
