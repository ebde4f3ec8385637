/*
 * Builds and restores Repository state objects and serves as both store-object and message-view
 * factory, with -4000 as its object factory id and 0 as its view id. The store path create(type,
 * oid, encoding, packet) accepts only the Quark encoding with type 1, takes a Repository through
 * createRepository(oid) and deserializes the packet into it. createRepository draws on
 * Repository's entity pool through a per-thread argument object, and the no-argument and JSON
 * variants build on it. The view create and wrap paths have no registered message types and always
 * throw.
 */
package com.belrolin.broker.stocks.state;

import com.neeve.adm.runtime.annotations.AdmGenerated;

@AdmGenerated(encoding="quark", compatLevel="5.0.0", admVersion = "nvx-rumi-adm v4.0 (build 630)", date = "6/29/26, 6:02 AM", buildInfo = "belrolin-broker-stocks-2.0.27 (Rumi ADM Maven Plugin)")
public final class StateFactory implements com.neeve.ods.IStoreObjectFactory, com.neeve.sma.MessageViewFactory
{
    /**
     * Object factory id returned by getOfid.
     */
    public static final short OFID = -4000;
    public static final short VFID = 0;
    public static final short TFID = 0;
    /**
     * Type code that the store create method maps to a Repository; every other code is rejected.
     */
    public static final short ID_Repository = 1;

    /**
     * Configured once, by the static block below, when the class loads, and shared by all
     * instances.
     */
    static final com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
    static
    {
        // Annotations alone drive mapping, with every kind of auto-detection switched off. Unknown
        // properties are skipped, unknown enum names are read as null, and empty beans are
        // allowed. The indent flag is looked up from nv.indent.json, default false, once at class
        // load.
        mapper.configure(com.fasterxml.jackson.databind.MapperFeature.USE_ANNOTATIONS, true)
             .configure(com.fasterxml.jackson.databind.MapperFeature.AUTO_DETECT_GETTERS, false)
             .configure(com.fasterxml.jackson.databind.MapperFeature.AUTO_DETECT_IS_GETTERS, false)
             .configure(com.fasterxml.jackson.databind.MapperFeature.AUTO_DETECT_FIELDS, false)
             .configure(com.fasterxml.jackson.databind.MapperFeature.AUTO_DETECT_SETTERS, false)
             .configure(com.fasterxml.jackson.databind.MapperFeature.AUTO_DETECT_CREATORS, false)
             .configure(com.fasterxml.jackson.databind.MapperFeature.USE_GETTERS_AS_SETTERS, true)
             .configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
             .configure(com.fasterxml.jackson.databind.DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
             .configure(com.fasterxml.jackson.databind.SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
             .configure(com.fasterxml.jackson.databind.SerializationFeature.INDENT_OUTPUT, com.neeve.config.Config.getValue("nv.indent.json", false));
    };
 	
    /**
     * Ignores its properties and returns a new factory on each call.
     */
    public static final StateFactory create(java.util.Properties props)
    {
        return new StateFactory();
    }    
    /**
     * Fills the calling thread's reusable argument with the oid and passes it to Repository's
     * entity pool. When arg.wasCreated is false, undispose(oid) is called on the returned instance
     * before it is handed back. Because the argument is thread-local, callers on different threads
     * never share one argument object.
     */
    public static final Repository createRepository(com.eaio.uuid.UUID oid) {Repository.RepositoryPoolFactoryItemCreateArgument arg = _repositoryPoolGetArgument.get(); Repository val = Repository._entityPool.get(arg.init(oid)); if (!arg.wasCreated) val.undispose(oid); return val; }
    /**
     * Goes through the pooled path with a null oid, then calls ensureOId on the instance before
     * returning it.
     */
    public static final Repository createRepository() {Repository val = createRepository(null); val.ensureOId(); return val;}
    /**
     * Both JSON variants start from an instance obtained through the no-argument create and return
     * whatever its deserializer returns. They differ only in which deserializer they call.
     */
    public static final Repository createRepositoryFromJson(String json) {return createRepository().deserializeFromJson(json);}
    public static final Repository createRepositoryFromRawJson(String json) {return createRepository().deserializeFromRawJson(json);}       
    public final short getOfid() {return OFID;}
    /**
     * Quark encoding with type 1 yields a deserialized Repository, Quark with type 2 fails with
     * unknown object type: 2, and any other encoding fails with unknown encoding type.
     */
    public final com.neeve.ods.IStoreObject create(short type, com.eaio.uuid.UUID oid, com.neeve.ods.IStoreObject.EncodingType encodingType, com.neeve.pkt.PktPacket packet)
    {
        // Unchecked exceptions, including any from deserialize, pass through unchanged, while
        // checked ones are wrapped in a RuntimeException.
        try
        {
            switch (encodingType)
            {
                case Quark:
                    switch (type)
                    {
                        case ID_Repository:
                        {
                            // The caller's oid is handed to the pooled creation path, and the
                            // packet is read into the instance that path returns.
                            return createRepository(oid).deserialize(packet);
                        }
                        default: 
                            // Throwing here keeps control from reaching the outer default.
                            throw new RuntimeException("unknown object type: " + type);
                    }
                default:
                    throw new RuntimeException("unknown encoding type: " + encodingType);
            }
        }
        catch (Exception ex) {if (ex instanceof RuntimeException) throw (RuntimeException)ex; else throw new RuntimeException(ex);}
    }
    
    public final short getVfid() {return VFID;}    
    /**
     * No view types are registered, so any type code, 1 included, raises unknown message type.
     */
    public final com.neeve.sma.MessageView create(short type)
    {
        try
        {
            switch (type)
            {
                default: 
                    throw new RuntimeException("unknown messsage type: " + type);
            }       
        }
        catch (Exception ex) {if (ex instanceof RuntimeException) throw (RuntimeException)ex; else throw new RuntimeException(ex);}
    }

    /**
     * Only encoding code 6 is examined, and within it the wrapped value's form is tested in a
     * fixed order. Each branch's type switch holds only a throwing default, so no combination of
     * form and type produces a view.
     */
    public final com.neeve.sma.MessageView wrap(short type, int encodingType, Object wrapped)
    {
        try
        {
            switch (encodingType)
            {
                case 6: // XBUF encoding
                    if (wrapped instanceof com.neeve.io.IONativePacket)
                    {
                        switch (type)
                        {
                            default: throw new RuntimeException("unknown message type: " +  type);
                        }
                    }
                    else if (wrapped instanceof com.neeve.io.IOBufferPacket)
                    {
                        switch (type)
                        {
                            default: throw new RuntimeException("unknown message type: " +  type);
                        }
                    }
                    else if (wrapped instanceof com.neeve.pkt.PktPacket)
                    {
                        switch (type)
                        {
                            default: throw new RuntimeException("unknown message type: " +  type);
                        }
                    }
                    else if (wrapped instanceof byte[])
                    {
                        switch (type)
                        {
                            default: throw new RuntimeException("unknown object type: " +  type);
                        }
                    }
                    else if (wrapped instanceof java.nio.ByteBuffer)
                    {
                        switch (type)
                        {
                            default: throw new RuntimeException("unknown object type: " +  type);
                        }
                    }
                    else
                    {
                        // Reached for a wrapped value outside the five accepted forms; the message
                        // carries its class name.
                        throw new RuntimeException("unsupported serialized form '" + wrapped.getClass().getName() + "' for XBUF encoded message");
                    }

                // Any encoding code other than 6 ends here.
                default:
                    throw new RuntimeException("unknown encoding type: " + encodingType);
            }
        }
        catch (Exception ex) {if (ex instanceof RuntimeException) throw (RuntimeException)ex; else throw new RuntimeException(ex);}
    }

    /**
     * Gives each thread its own reusable pool argument, created on that thread's first
     * createRepository call, so creating a Repository does not allocate a new argument each time.
     */
    private static final ThreadLocal<Repository.RepositoryPoolFactoryItemCreateArgument> _repositoryPoolGetArgument = new java.lang.ThreadLocal<Repository.RepositoryPoolFactoryItemCreateArgument>() {
        protected final Repository.RepositoryPoolFactoryItemCreateArgument initialValue() {
            return new Repository.RepositoryPoolFactoryItemCreateArgument();
    }};

}
