package com.pelbevia.tmqi.admin.apps.console;

import static org.junit.Assert.assertEquals;

import com.pelbevia.tmqi.Queue;
import com.pelbevia.tmqi.Topic;
import com.pelbevia.tmqi.admin.objstore.ObjStore;

import org.junit.Test;

/**
 * J19: the inspector of an object store's destinations shows one row per destination node.
 */
public class ObjStoreDestListInspectorTest {

    @Test
    public void aStoreWithAQueueAndATopicShowsTwoRows() throws Exception {
        ObjStore store = new ObjStore() {
            public boolean isOpen() {
                return true;
            }
        };
        ObjStoreCObj storeNode = new ObjStoreCObj(store);
        storeNode.add(new ObjStoreDestCObj(store, "jndiq1", new Queue("lq1")));
        storeNode.add(new ObjStoreDestCObj(store, "jndit1", new Topic("topic1")));

        ObjStoreDestListInspector inspector = new ObjStoreDestListInspector();
        inspector.inspectConsoleObj(storeNode);

        assertEquals(2, inspector.table.getRowCount());
        assertEquals("Destination Type", inspector.table.getColumnName(1));
        assertEquals("jndiq1", String.valueOf(inspector.table.getValueAt(0, 0)));
        assertEquals("Queue", inspector.table.getValueAt(0, 1));
        assertEquals("lq1", inspector.table.getValueAt(0, 2));
        assertEquals("jndit1", String.valueOf(inspector.table.getValueAt(1, 0)));
        assertEquals("Topic", inspector.table.getValueAt(1, 1));
        assertEquals("topic1", inspector.table.getValueAt(1, 2));
    }
}
