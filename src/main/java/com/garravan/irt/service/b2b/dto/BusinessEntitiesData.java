/*
 * Data holder grouping lists of business entities with the system types, type systems, products
 * and sender and receiver adapters that go with them; Lombok generates the accessors and toString,
 * and every list starts null.
 */
package com.garravan.irt.service.b2b.dto;

import com.garravan.integration.tpm.entity.trading.Adapter;
import com.garravan.integration.tpm.entity.trading.Product;
import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystem;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BusinessEntitiesData {

    private List<BusinessEntity> businessEntities;

    private List<SystemType> systemTypes;

    private List<TypeSystem> typeSystems;

    private List<Product> products;

    private List<Adapter> senderAdapters;

    private List<Adapter> receiverAdapters;
}
