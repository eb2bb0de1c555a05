/*
 * Tests ConnectionPool in both connection modes, SQLExecutor binding and closing, and how
 * ServiceProxy commits or rolls back. Saver inserts one note and then returns or throws whatever
 * it was given, so each test picks the outcome the proxy sees. count reads back how many notes
 * have a text and then frees the pool. The shared static pool is freed after every test so
 * connections do not carry over.
 */
package com.bradaren.framework.db;

import static org.junit.Assert.*;

import com.bradaren.framework.basic.BaseService;
import com.bradaren.framework.basic.ServiceProxy;
import com.bradaren.framework.db.ConnectionPool.ConnectionMode;

import org.junit.After;
import org.junit.Test;

public class DbTest {
    static final ConnectionPool pool = ConnectionPool.getInstance();

    public static class Saver extends BaseService {
        /**
         * Returning the given Boolean lets a test choose the result the proxy judges: true
         * commits, while false or null rolls back.
         */
        public Boolean save(String text, Object result) throws Exception {
            pool.get().prepare("INSERT INTO note(text) VALUES (?)").executeUpdate(text);
            if (result instanceof Exception) {
                throw (Exception) result;
            }
            return (Boolean) result;
        }

        /**
         * Void method: returning normally is committed, as t-void shows.
         */
        public void store(String text) throws Exception {
            save(text, null);
        }
    }

    static long count(String text) throws Exception {
        try {
            // The column is aliased n but looked up as N because labels come back upper-cased here
            // (compare the TEXT key below), and COUNT(*) arrives as a Long.
            return (Long) pool.get().prepare("SELECT COUNT(*) AS n FROM note WHERE text = ?").executeQuery(text).get(0).get("N");
        } finally {
            pool.free();
        }
    }

    @After
    public void free() {
        pool.free();
    }

    @Test
    public void onePerFetchClosesTheHeldConnectionAndOpensAnother() throws Exception {
        // In ONE_PER_FETCH mode each get closes the connection handed out before, so only the
        // newest stays open.
        pool.init(ConnectionMode.ONE_PER_FETCH);
        ConnectionProxy first = pool.get();
        ConnectionProxy second = pool.get();
        assertNotSame(first, second);
        assertTrue(first.getConnection().isClosed());
        assertFalse(second.getConnection().isClosed());
    }

    @Test
    public void onePerSessionKeepsConnectionsUntilFreeClosesThemAll() throws Exception {
        pool.init(ConnectionMode.ONE_PER_SESSION);
        ConnectionProxy pooled = pool.get();
        // A get with an explicit URL is held apart from the default one. Both are reused until
        // free closes them, and after that get returns a new proxy.
        ConnectionProxy direct = pool.get("jdbc:h2:mem:other");
        assertSame(pooled, pool.get());
        assertSame(direct, pool.get("jdbc:h2:mem:other"));
        pool.free();
        assertTrue(pooled.getConnection().isClosed());
        assertTrue(direct.getConnection().isClosed());
        assertNotSame(pooled, pool.get());
    }

    @Test
    public void preparedStatementBindsParametersAndClosesAfterExecuteUnlessAsked() throws Exception {
        pool.init(ConnectionMode.ONE_PER_SESSION);
        ConnectionProxy cp = pool.get();
        // Two placeholders are bound in argument order, and the multi-row insert reports 2 rows.
        assertEquals(2, cp.prepare("INSERT INTO note(text) VALUES (?), (?)").executeUpdate("p1", "p1"));
        SQLExecutor auto = cp.prepare("SELECT text FROM note WHERE text = ?");
        assertEquals("[{TEXT=p1}, {TEXT=p1}]", auto.executeQuery("p1").toString());
        // Without the flag the statement closes after its execute. Passing false keeps it open for
        // reuse until close is called.
        assertTrue(auto.getPreparedStatement().isClosed());

        SQLExecutor kept = cp.prepare("UPDATE note SET text = ? WHERE text = ?", false);
        assertEquals(2, kept.executeUpdate("p2", "p1"));
        // The second run updates nothing because the p1 rows are already p2, which shows the kept
        // statement can run again.
        assertEquals(0, kept.executeUpdate("p3", "p1"));
        assertFalse(kept.getPreparedStatement().isClosed());
        kept.close();
        assertTrue(kept.getPreparedStatement().isClosed());
    }

    @Test
    public void transactionCommitsUnlessFalseNullOrThrown() throws Exception {
        pool.init(ConnectionMode.ONE_PER_SESSION);
        // Each call runs in its own transaction. Only true or a void return commits; false, null
        // or an exception rolls back, and the exception reaches the caller as the same object.
        Saver saver = ServiceProxy.createDbUseTransaction(Saver.class);
        assertEquals(true, saver.save("t-true", true));
        saver.store("t-void");
        assertEquals(false, saver.save("t-false", false));
        assertNull(saver.save("t-null", null));
        IllegalStateException thrown = new IllegalStateException("bad");
        try {
            saver.save("t-thrown", thrown);
            fail("exception did not reach the caller");
        } catch (IllegalStateException e) {
            assertSame(thrown, e);
        }
        assertEquals(1, count("t-true"));
        assertEquals(1, count("t-void"));
        assertEquals(0, count("t-false"));
        assertEquals(0, count("t-null"));
        assertEquals(0, count("t-thrown"));
    }

    @Test
    public void normalProxyLeavesThePoolAloneWhileDbProxyFreesIt() throws Exception {
        pool.init(ConnectionMode.ONE_PER_SESSION);
        ConnectionProxy held = pool.get();
        // A plain create proxy leaves the held connection open and reused. The db proxy frees the
        // pool, closing that connection. Both inserts are still counted afterwards.
        ServiceProxy.create(Saver.class).save("n-normal", true);
        assertSame(held, pool.get());
        ServiceProxy.createDbNoTransaction(Saver.class).save("n-db", true);
        assertTrue(held.getConnection().isClosed());
        assertEquals(1, count("n-normal"));
        assertEquals(1, count("n-db"));
    }
}
