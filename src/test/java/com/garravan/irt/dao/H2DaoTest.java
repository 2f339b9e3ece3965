package com.garravan.irt.dao;

/**
 * The DAO tests on the temporary H2 database of AbstractApplicationTest.
 */
class H2DaoTest extends AbstractDaoTest {
}
