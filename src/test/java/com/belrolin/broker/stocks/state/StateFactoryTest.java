/*
 * Checks that StateFactory gives a Repository an object id whether it is made new, from JSON or
 * from a packet. It also checks that the packet path keeps the id it is given and throws for type
 * id 2.
 */
package com.belrolin.broker.stocks.state;

import static org.junit.jupiter.api.Assertions.*;

import com.eaio.uuid.UUID;
import com.neeve.ods.IStoreObject;
import com.neeve.pkt.PktPacket;
import org.junit.jupiter.api.Test;

class StateFactoryTest {

    @Test
    void createsRepositories() {
        assertNotNull(StateFactory.createRepository().getOid());
        assertNotNull(StateFactory.createRepositoryFromJson("{}").getOid());

        UUID oid = new UUID();
        Repository fromPacket = (Repository)StateFactory.create(null).create(StateFactory.ID_Repository, oid, IStoreObject.EncodingType.Quark, new PktPacket());
        assertEquals(oid, fromPacket.getOid());
        assertThrows(RuntimeException.class, () -> StateFactory.create(null).create((short)2, oid, IStoreObject.EncodingType.Quark, new PktPacket()));
    }
}
