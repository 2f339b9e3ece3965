/*
 * Reads users through the UserMapper, choosing per call between the regular mapper and the one
 * qualified as batchUserMapper by passing the batch flag to getMapperWithCurrentContext of
 * AbstractDao. Each method is a single mapper query, and only the SAP name lookup reshapes its
 * result.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class UserDao extends AbstractDao<UserMapper> {

    public UserDao(UserMapper mapper,
                   @Qualifier("batchUserMapper") UserMapper batchMapper,
                   SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public User getByUsername(String username, boolean batch) {
        return getMapperWithCurrentContext(batch).getByUsername(username);
    }

    public List<User> getAllByOrganizationId(String organizationId, boolean batch) {
        return getMapperWithCurrentContext(batch).getAllByOrganizationId(organizationId);
    }

    /**
     * Turns the mapper's rows, each read by the keys "sapUserName" and "name", into one map. When
     * two rows share a SAP user name the later row wins, and no rows give an empty map; for
     * example rows (S1, u1) and (S1, u2) give S1 -> u2.
     */
    public Map<String, String> getSapUserNameToUserName(String organizationId, boolean batch) {
        Map<String, String> sapUserNameToUserName = new HashMap<>();
        for (Map<String, String> row : getMapperWithCurrentContext(batch).getSapUserNames(organizationId)) {
            sapUserNameToUserName.put(row.get("sapUserName"), row.get("name"));
        }
        return sapUserNameToUserName;
    }
}
