/*
 * Note table access. add inserts one row and returns true, which DbTest shows is the result a
 * transactional proxy commits. list returns every row as a map keyed by column label, ordered by
 * id.
 */
package com.bradaren.example.note;

import com.bradaren.framework.basic.BaseService;
import com.bradaren.framework.db.ConnectionPool;

import java.util.List;
import java.util.Map;

public class NoteService extends BaseService {
    public boolean add(String text) throws Exception {
        ConnectionPool.getInstance().get().prepare("INSERT INTO note(text) VALUES (?)").executeUpdate(text);
        return true;
    }

    public List<Map<String, Object>> list() throws Exception {
        return ConnectionPool.getInstance().get().prepare("SELECT id, text FROM note ORDER BY id").executeQuery();
    }
}
