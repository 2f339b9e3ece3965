/*
 * Writes and deletes message additional data rows keyed by id. A caller-set flag chooses insert or
 * update instead of the DAO checking whether the row exists. Deletes drop null ids before the list
 * goes to the AbstractDao helper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.dao.MessageDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;
import java.util.Objects;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MessageDataDao extends AbstractDao<MessageDataMapper> {

    public MessageDataDao(MessageDataMapper mapper,
                          @Qualifier("batchMessageDataMapper") MessageDataMapper batchMapper,
                          SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Stores the additional data under the given id: a new row when insert is set, else the row is
     * updated.
     */
    public void save(String id, String organizationId, String additionalData, boolean insert, boolean batch) {
        if (insert) {
            getMapperWithCurrentContext(batch).insert(id, organizationId, additionalData);
        } else {
            // An update passes only the id and the data, so organizationId is used only when
            // inserting.
            getMapperWithCurrentContext(batch).update(id, additionalData);
        }
    }

    /**
     * Null ids (messages or results without message data) are skipped.
     */
    public int deleteByIds(List<String> ids, boolean batch) {
        // A null list stays null and is passed on to the helper unchanged. For example, [a, null,
        // b] becomes [a, b].
        List<String> nonNullIds = ids == null ? null : ids.stream().filter(Objects::nonNull).toList();
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(nonNullIds, getMapperWithCurrentContext(batch)::deleteByIds);
    }
}
