/*
 * Web action that inserts a non-empty text through a transactional NoteService proxy, then lists
 * every note through a non-transactional proxy and passes the rows to BaseAction as JSON.
 */
package com.bradaren.example.note;

import com.bradaren.framework.basic.ServiceProxy;
import com.bradaren.framework.web.BaseAction;

/**
 * note.action?text=... adds the text in a transaction, then answers all notes as JSON.
 */
public class NoteAction extends BaseAction {
    private static final long serialVersionUID = 1L;

    private String text;

    @Override
    public String execute() throws Exception {
        // Null or empty text skips the insert and only lists.
        if (text != null && !text.isEmpty()) {
            ServiceProxy.createDbUseTransaction(NoteService.class).add(text);
        }
        setJsonData(ServiceProxy.createDbNoTransaction(NoteService.class).list());
        return JSON;
    }

    public void setText(String text) {
        this.text = text;
    }
}
