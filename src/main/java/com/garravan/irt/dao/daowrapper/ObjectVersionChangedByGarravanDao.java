/*
 * Stores and queries object version records keyed by tracked object type, change types, object
 * name, agent and organization. Each call goes to an ObjectVersionChangedByGarravanMapper obtained
 * from the inherited getMapperWithCurrentContext. The constructor hands both the plain mapper and
 * the batch-qualified one to AbstractDao. The query and delete methods pass their useBatch flag on
 * to the mapper lookup, while insert uses its no-argument form.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.ObjectVersionChangedByGarravanMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;
import java.util.UUID;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ObjectVersionChangedByGarravanDao extends AbstractDao<ObjectVersionChangedByGarravanMapper> {

    public ObjectVersionChangedByGarravanDao(
        ObjectVersionChangedByGarravanMapper mapper,
        @Qualifier("batchObjectVersionChangedByGarravanMapper") ObjectVersionChangedByGarravanMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * A new record gets a generated id; the mapper follows the current transaction.
     */
    public int insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan) {
        // The generated UUID string is written onto the caller's object, so after the call the
        // caller can read the id the row was inserted with; an id that is already set is kept as
        // it is.
        if (objectVersionChangedByGarravan.getId() == null) {
            objectVersionChangedByGarravan.setId(UUID.randomUUID().toString());
        }
        return getMapperWithCurrentContext().insert(objectVersionChangedByGarravan);
    }

    /**
     * All five filters go to the mapper unchanged, and the changeTypes list is passed whole,
     * without the chunking that other methods in this package apply to long id lists.
     */
    public ObjectVersionChangedByGarravan selectLatestObjectVersion(TrackedObjectType objectType,
                                                                    List<ObjectVersionChangedByGarravan.ChangeType> changeTypes,
                                                                    String objectName, String agentId, String organizationId,
                                                                    boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).selectLatestObjectVersion(objectType, changeTypes, objectName, agentId, organizationId);
    }

    /**
     * Takes the same filter arguments as selectLatestObjectVersion and passes them to the mapper
     * in the same order.
     */
    public int deleteByCriteria(TrackedObjectType objectType, List<ObjectVersionChangedByGarravan.ChangeType> changeTypes,
                                String objectName, String agentId, String organizationId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).deleteByCriteria(objectType, changeTypes, objectName, agentId, organizationId);
    }
}
