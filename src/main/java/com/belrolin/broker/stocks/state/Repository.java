package com.belrolin.broker.stocks.state;

import com.eaio.uuid.UUID;

// The service's state root. It holds no fields yet: only its object id.
public final class Repository implements IRepository, com.neeve.ods.IStoreObject {

    // The pool argument: the object id to give, and whether the pool created the object.
    public static final class RepositoryPoolFactoryItemCreateArgument {
        UUID oid;
        boolean wasCreated;

        RepositoryPoolFactoryItemCreateArgument init(UUID oid) {
            this.oid = oid;
            this.wasCreated = false;
            return this;
        }
    }

    static final class EntityPool {
        Repository get(RepositoryPoolFactoryItemCreateArgument argument) {
            argument.wasCreated = true;
            return new Repository(argument.oid);
        }
    }

    static final EntityPool _entityPool = new EntityPool();

    private UUID _oid;

    private Repository(UUID oid) { _oid = oid; }

    public UUID getOid() { return _oid; }

    void undispose(UUID oid) { _oid = oid; }

    void ensureOId() {
        if (_oid == null) _oid = new UUID();
    }

    Repository deserializeFromJson(String json) {
        try {
            return StateFactory.mapper.readerForUpdating(this).readValue(json);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("invalid Repository json: " + e.getMessage(), e);
        }
    }

    Repository deserializeFromRawJson(String json) { return deserializeFromJson(json); }

    // A Repository has no fields to read from the packet.
    Repository deserialize(com.neeve.pkt.PktPacket packet) { return this; }
}
