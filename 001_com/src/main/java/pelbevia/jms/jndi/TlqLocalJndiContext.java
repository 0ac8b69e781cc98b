package pelbevia.jms.jndi;

import com.pelbevia.tmqi.jmsclient.ClusterConnectionFactoryImpl;
import com.pelbevia.tmqi.jmsclient.ClusterQueueImpl;
import com.pelbevia.tmqi.jmsclient.QueueClusterConnectionFactoryImpl;
import com.pelbevia.tmqi.naming.ReadOnlyContext;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * The JNDI context of {@link TlqLocalJndiFactory}: the cluster factories and cluster queues of a local
 * XML file read by {@link TlqLocalJndi}, made when the context is made. A factory of type qcf or xaqcf
 * is a QueueClusterConnectionFactoryImpl, one of type cf or xacf a ClusterConnectionFactoryImpl; a cluster
 * queue is a ClusterQueueImpl of its node queue. Read-only.
 */
public class TlqLocalJndiContext extends ReadOnlyContext {

    public TlqLocalJndiContext(String absPath) throws NamingException {
        super(new Hashtable(), createObjects(absPath));
    }

    private static Map createObjects(String absPath) throws NamingException {
        Map data = new HashMap();
        try {
            TlqLocalJndi jndi = new TlqLocalJndi(absPath);
            Iterator it = jndi.getClusterFactoryRecords().values().iterator();
            while (it.hasNext()) {
                TlqClusterFactoryRecord record = (TlqClusterFactoryRecord) it.next();
                // the file's type is checked ignoring case; the factories expect it in lower case
                String type = record.getClusterFactoryType().toLowerCase();
                record.setClusterFactoryType(type);
                if (type.equals(TlqLocalJndiConstant.cluster_factory_type_qcf)
                        || type.equals(TlqLocalJndiConstant.cluster_factory_type_xaqcf)) {
                    data.put(record.getClusterFactoryJndiName(), new QueueClusterConnectionFactoryImpl(record));
                } else {
                    data.put(record.getClusterFactoryJndiName(), new ClusterConnectionFactoryImpl(record));
                }
            }
            it = jndi.getClusterQueues().values().iterator();
            while (it.hasNext()) {
                TlqClusterQueueRecord record = (TlqClusterQueueRecord) it.next();
                data.put(record.getClusterQueueJndiName(), new ClusterQueueImpl(record));
            }
        } catch (TlqLocalJndiException e) {
            throw namingException(absPath, e);
        } catch (JMSException e) {
            throw namingException(absPath, e);
        }
        return data;
    }

    private static NamingException namingException(String absPath, Exception e) {
        NamingException ne = new NamingException(absPath + ": " + e.getMessage());
        ne.setRootCause(e);
        return ne;
    }
}
