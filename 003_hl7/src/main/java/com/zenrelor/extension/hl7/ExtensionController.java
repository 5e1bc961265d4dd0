/*
 * Bridges HL7 v2 over MLLP and JSON over HTTP, in both directions. The constructor configures one
 * shared HAPI context and, if a profile, localPort and webhookURL are present, starts a listener.
 * Each message it receives is turned into JSON and POSTed to the webhook before an ACK is
 * returned. The HTTP endpoints report the extension version, the supported model versions and the
 * message class names found by classpath scanning. They also describe a message type as a JSON
 * schema, and build a message from JSON and send it to a remote host. Schema, read and write all
 * recurse the same way, from group to segment to field type to composite or primitive, and share
 * the JSON naming: group child names, "field_i" for HL7 field i+1 and "component_i" for component
 * i.
 */
package com.zenrelor.extension.hl7;

import ca.uhn.hl7v2.AcknowledgmentCode;
import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.app.HL7Service;
import ca.uhn.hl7v2.app.Initiator;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.llp.MinLowerLayerProtocol;
import ca.uhn.hl7v2.model.AbstractComposite;
import ca.uhn.hl7v2.model.AbstractGroup;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.model.AbstractPrimitive;
import ca.uhn.hl7v2.model.AbstractSegment;
import ca.uhn.hl7v2.model.GenericComposite;
import ca.uhn.hl7v2.model.GenericPrimitive;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.model.Varies;
import ca.uhn.hl7v2.parser.ModelClassFactory;
import ca.uhn.hl7v2.protocol.ReceivingApplication;
import ca.uhn.hl7v2.validation.builder.support.NoValidationBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.reflections.Reflections;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.support.StandardServletEnvironment;

/**
 * Implements ReceivingApplication so the instance itself is the handler registered with the HL7
 * listener in the constructor.
 */
@Controller
public class ExtensionController implements ReceivingApplication<Message> {
    static final Logger logger = Logger.getLogger(ExtensionController.class.getName());
    /**
     * Shared by the inbound listener and the outbound clients in sendMessage, so the thread pool,
     * validation and charset set in the constructor apply to both.
     */
    final HapiContext context;
    Environment env;
    /**
     * Stays null unless the constructor reaches the point where the listener is created.
     */
    HL7Service server;
    /**
     * Taken from the endpoint property source name, or "" when none is found; it prefixes log
     * lines and is sent as profile_name to the webhook.
     */
    String profileName;
    /**
     * Keys are the HL7 version strings accepted in requests, and values are the HAPI packages
     * scanned for message classes; Map.of gives an unmodifiable map with unspecified iteration
     * order, which is why getModelVersions sorts its output.
     */
    Map<String, String> versionToPackageName;

    /**
     * The context is configured before any server is created, so the executor, the disabled
     * validation and an optional charset are in place for the listener; the constructor may return
     * early and leave the listener unstarted while the HTTP endpoints remain usable.
     */
    ExtensionController(Environment env) {
        versionToPackageName = Map.of("2.5.1","ca.uhn.hl7v2.model.v251.message",
            "2.5","ca.uhn.hl7v2.model.v25.message", "2.4","ca.uhn.hl7v2.model.v24.message",
            "2.3.1","ca.uhn.hl7v2.model.v231.message", "2.3","ca.uhn.hl7v2.model.v23.message",
            "2.2","ca.uhn.hl7v2.model.v22.message", "2.1","ca.uhn.hl7v2.model.v21.message");
        this.env = env;
        logger.warning("Initializing HL7 extension controller...");
        context = new DefaultHapiContext();
        context.setExecutorService(Executors.newCachedThreadPool());
        context.setValidationRuleBuilder(new NoValidationBuilder());
        // Only the local parameter is replaced here, so the lookups below get an empty environment
        // instead of failing on null.
        if(env == null) {
            logger.warning("No environment properties available");
            env = new StandardServletEnvironment();
        }
        // When set, the value becomes the charset of the MLLP framing; otherwise the context keeps
        // its default lower layer protocol.
        String encoding = env.getProperty("encoding");
        if(encoding != null){
            MinLowerLayerProtocol mllp = new MinLowerLayerProtocol();
            mllp.setCharset(encoding);
            context.setLowerLayerProtocol(mllp);
        }
        // The cast requires the environment to be a StandardServletEnvironment; any other
        // Environment implementation throws ClassCastException here.
        for (PropertySource<?> propertySource : ((StandardServletEnvironment)env).getPropertySources()) {
            // The source is matched by class name string, so this class needs no compile-time
            // reference to that type; only the first match is used.
            if(propertySource.getClass().getName().equals("com.zenrelor.agent.extension.EndpointPropertySource")) {
                String propertySourceName = propertySource.getName();
                // The source name must end in a 14-character suffix that is cut off; for example,
                // a 17-character name yields its first 3 characters, and a name shorter than 14
                // characters throws StringIndexOutOfBoundsException.
                this.profileName = propertySourceName.substring(0, propertySourceName.length() - 14);
                logger.info("Profile: " + this.profileName);
                break;
            }
        }
        if(this.profileName == null) {
            this.profileName = "";
            logger.warning("No profile name available. HL7 listener will not start.");
            return;
        }
        // Setup Hl7v2 listener
        if (!env.containsProperty("localPort") || !env.containsProperty("webhookURL")) {
            logger.warning("No localPort or webhookURL available for profile " + this.profileName + ". HL7 listener will not start.");
            return;
        }
        // The 1011 default applies only if the property resolves to null; presence was checked
        // above.
        Integer port = env.getProperty("localPort", Integer.class, 1011);
        Boolean tls = env.getProperty("tls", Boolean.class, false);
        server = context.newServer(port, tls);
        // The wildcards register this handler for every message type and trigger event, and
        // canProcess accepts everything, so every inbound message ends in processMessage.
        server.registerApplication("*", "*", this);
        // The server runs in the background, so the constructor returns while the port keeps
        // listening.
        server.start();
        logger.info("Server started on port " + port + " with TLS " + tls);
    }
    @Override
    public boolean canProcess(Message theIn) {
        return true;
    }
    @Override
    public Message processMessage(Message theMessage, Map<String, Object> theMetadata) throws HL7Exception { 
        try {
            logger.info("[" + profileName + "] Received message: " + theMessage.getName());
            // Read again for each message, so the webhook target follows the environment instead
            // of a value cached at startup.
            String webhookURLString = env.getProperty("webhookURL", String.class, "");
            if(webhookURLString.isEmpty()) {
                logger.warning("No webhookURL available. Connector trigger will not be called.");
                return theMessage.generateACK(AcknowledgmentCode.AR, 
                    new HL7Exception("OPA extension configuration error"));
            }
            JSONObject messageData;
            try {
                // The cast sits inside the try, so a Message that is not an AbstractMessage is
                // caught with every other conversion error and answered with AE.
                messageData = getMessageData((AbstractMessage) theMessage);
            } catch(Exception e) {
                logger.warning("Error getting message data: " + e.getMessage());
                return theMessage.generateACK(AcknowledgmentCode.AE, 
                    new HL7Exception("Error transforming message data"));
            }
            // Webhook payload: the profile, a fixed webhook_type, the HL7 version, the message
            // structure name, the encoded message text and the nested JSON built by
            // getMessageData.
            JSONObject requestObject = new JSONObject();
            try {
                requestObject.put("profile_name", profileName);
                requestObject.put("webhook_type", "new_message");
                requestObject.put("model_version", theMessage.getVersion());
                requestObject.put("message_type", theMessage.getName());
                requestObject.put("raw_message", theMessage.encode());
                requestObject.put("message", messageData);
            } catch (JSONException e) {
                logger.warning("Error adding name to messageJSONObject: " + e.getMessage());
                return theMessage.generateACK(AcknowledgmentCode.AE, 
                    new HL7Exception("Could not handle message data"));
            }
            String requestJSONString = requestObject.toString();
            try {
                logger.info("Calling webhookURL: " + webhookURLString);
                URL url = new URL(webhookURLString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // Try-with-resources closes the body stream before getResponseCode, which
                // completes the request and blocks until the status line arrives.
                try(OutputStream os = connection.getOutputStream()) {
                    byte[] input = requestJSONString.getBytes("utf-8");
                    os.write(input, 0, input.length);           
                }
                int responseCode = connection.getResponseCode();
                // A non-200 status is only logged; the sender still receives a positive ACK.
                if(responseCode != 200) {
                    logger.warning("Response Code: " + responseCode);
                }
                connection.disconnect();
            } catch (Exception e) {
                logger.warning("Error calling webhookURL: " + e.getMessage());
                return theMessage.generateACK(AcknowledgmentCode.AE, 
                    new HL7Exception("Could not trigger connector"));
            }
            // Without arguments generateACK produces an accept acknowledgment.
            return theMessage.generateACK();
        } catch (IOException e) {
            throw new HL7Exception(e);
        }
    }
    /**
     * Returns null for a null throwable; otherwise returns the full printed stack trace, used in
     * logs and error responses.
     */
    String convertStackTraceToString(Throwable pThrowable) {
        if (pThrowable == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        pThrowable.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
    @RequestMapping(path = "/version", 
        method = RequestMethod.POST, 
        consumes = MediaType.APPLICATION_JSON_VALUE, 
        produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getInfo(@RequestBody String requestBody) {
        JSONObject output = new JSONObject();
        Properties properties = new Properties();
        try (InputStream resource = getClass().getClassLoader().getResourceAsStream("application.properties")) {
            if (resource == null) {
                throw new FileNotFoundException("not on the class path");
            }
            properties.load(resource);
        } catch (IOException e) {
            String error = "Could not load application.properties: " + e.getMessage();
            logger.warning(error);
            try {
                output.put("error", error);
            } catch (JSONException e1){}
            return new ResponseEntity<>(output.toString(), null, HttpStatus.BAD_REQUEST);
        }
        String version = properties.getProperty("extension_version");
        logger.info("version: '" + version + "'");
        // If extension_version is absent or not an integer, parseInt throws an unchecked exception
        // that leaves this method uncaught.
        int versionInteger = Integer.parseInt(version);
        try {
            output.put("version", versionInteger);
        } catch (JSONException e){}
        return new ResponseEntity<>(output.toString(), null, HttpStatus.OK);
    }
    @RequestMapping(path = "/model_versions", 
        method = RequestMethod.POST, 
        consumes = MediaType.APPLICATION_JSON_VALUE, 
        produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getModelVersions(@RequestBody String requestBody) {
        JSONObject output = new JSONObject();
        try {
            JSONArray modelVersions = new JSONArray();
            for (Map.Entry<String, String> entry : versionToPackageName.entrySet()) {
                String version = entry.getKey();
                JSONObject versionJSONObject = new JSONObject();
                versionJSONObject.put("name", version);
                modelVersions.put(versionJSONObject);
            }
            // Sort the model versions
            for (int i = 0; i < modelVersions.length(); i++) {
                for (int j = i + 1; j < modelVersions.length(); j++) {
                    JSONObject version1 = modelVersions.getJSONObject(i);
                    JSONObject version2 = modelVersions.getJSONObject(j);
                    String name1 = version1.getString("name");
                    String name2 = version2.getString("name");
                    if (name1.compareTo(name2) < 0) {
                        modelVersions.put(i, version2);
                        modelVersions.put(j, version1);
                    }
                }
            }
            output.put("model_versions", modelVersions);
        } catch (Exception e) {
            String error = e.getMessage();
            logger.warning(error);
            try {
                output.put("error", error);
            } catch (JSONException e1){}
            return new ResponseEntity<>(output.toString(), null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(output.toString(), null, HttpStatus.OK);
    }
    @RequestMapping(path = "/message_types", 
        method = RequestMethod.POST, 
        consumes = MediaType.APPLICATION_JSON_VALUE, 
        produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getMessageTypes(@RequestBody String requestBody) {
        JSONObject output = new JSONObject();
        try {
            JSONObject input = new JSONObject(requestBody);
            String modelVersion = input.getString("model_version");
            String packageName = versionToPackageName.get(modelVersion);
            JSONArray messageTypes = new JSONArray();
            Reflections reflections = new Reflections(packageName);
            Set<Class<? extends AbstractMessage>> messageClasses = reflections.getSubTypesOf(AbstractMessage.class);
            for (Class<? extends AbstractMessage> messageClass : messageClasses) {
                JSONObject messageType  = new JSONObject();
                messageType.put("name", messageClass.getSimpleName());
                messageTypes.put(messageType);

            }
            output.put("message_types", messageTypes);
        } catch (Exception e) {
            String error = e.getMessage();
            logger.warning(error);
            try {
                output.put("error", error);
            } catch (JSONException e1){}
            return new ResponseEntity<>(output.toString(), null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(output.toString(), null, HttpStatus.OK);
    }
    /**
     * Scans the classpath on every call and returns the first class whose simple name equals
     * messageType; returns null for an unknown version or when no class matches, while an empty
     * scan result is only logged.
     */
    Class<? extends AbstractMessage> findMessageClass(String modelVersion, String messageType) {
        String packageName = versionToPackageName.get(modelVersion);
        if (packageName == null) {
            return null;
        }
        Reflections reflections = new Reflections(packageName);
        Class<? extends AbstractMessage> messageClass = null;
        Set<Class<? extends AbstractMessage>> messageClasses = reflections.getSubTypesOf(AbstractMessage.class);
        if (messageClasses.size() == 0) {
            logger.warning("No message classes found in package " + packageName + " for model version " + modelVersion + ".");
        }
        for (Class<? extends AbstractMessage> mc : messageClasses) {
            if (mc.getSimpleName().equals(messageType)) {
                messageClass = mc;
                break;
            }
        }
        return messageClass;
    }
    @RequestMapping(path = "/message_schema", 
        method = RequestMethod.POST, 
        consumes = "application/json", 
        produces = "application/json")
    public ResponseEntity<String> getMessageSchema(@RequestBody String requestBody) {
        JSONObject output = new JSONObject();
        try {
            JSONObject input = new JSONObject(requestBody);
            String modelVersion = input.getString("model_version");
            String messageType = input.getString("message_type");
            Class<? extends AbstractMessage> messageClass = findMessageClass(modelVersion, messageType);
            if (messageClass == null) {
                throw new Exception("Message type not found (modelVersion=" + modelVersion + ", messageType=" + messageType + ")");
            }
            JSONObject messageSchema = new JSONObject();
            String typeName = messageClass.getName();
            messageSchema.put("type", typeName);
            output.put("message", messageSchema);
            JSONObject types = new JSONObject();
            if (!types.has(typeName)) {
                // A JSON null placeholder is stored before recursing, so a type reached again
                // while its own schema is still being built counts as present; this stops endless
                // recursion on self-containing structures. The same pattern is used at each level
                // below.
                types.put(typeName, JSONObject.NULL);
                // A fresh message is built with its no-argument constructor only so that its
                // declared structure can be walked.
                types.put(typeName, getGroupSchema(messageClass.getConstructor().newInstance(), types));
            }
            output.put("types", types);
        } catch (Exception e) {
            String error = e.getMessage() + "\n" + convertStackTraceToString(e);
            logger.warning(error);
            try {
                output.put("error", error);
            } catch (JSONException e1){}
            return new ResponseEntity<>(output.toString(), null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(output.toString(), null, HttpStatus.OK);
    }
    /**
     * Describes each child of the group as name, required, repeating and type class name; unseen
     * child classes are instantiated with the (Group, ModelClassFactory) constructor, using this
     * group and its factory, so their own schema can be derived.
     */
    JSONObject getGroupSchema(AbstractGroup group, JSONObject types) throws Exception {
        JSONObject schema = new JSONObject();
        JSONArray structures = new JSONArray();
        for (String name : group.getNames()) {
            JSONObject structure = new JSONObject();
            structure.put("name", name);
            structure.put("required", group.isRequired(name));
            structure.put("repeating", group.isRepeating(name));
            Class<? extends Structure> structureClass = group.getClass(name);
            String typeName = structureClass.getName();
            structure.put("type", typeName);
            if (!types.has(typeName)) {
                types.put(typeName, JSONObject.NULL);
                Structure structureInstance = structureClass.getConstructor(Group.class, ModelClassFactory.class).newInstance(group, group.getModelClassFactory());
                types.put(typeName, getStructureSchema(structureInstance, types));
            }
            structures.put(structure);
        }
        schema.put("structures", structures);
        schema.put("kind", "group");
        schema.put("type", group.getClass().getName());
        return schema;
    }
    /**
     * Dispatches on the runtime structure kind; anything that is neither a group nor a segment
     * throws, which fails the whole schema request.
     */
    JSONObject getStructureSchema(Structure structure, JSONObject types) throws Exception {
        if (structure instanceof AbstractGroup) {
            return getGroupSchema((AbstractGroup) structure, types);
        } else if (structure instanceof AbstractSegment) {
            return getSegmentSchema((AbstractSegment) structure, types);
        } else {
            throw new Exception("Unknown structure: " + structure.getClass().getName());
        }
    }
    /**
     * Primitives and Varies are both described as plain strings; composites are delegated and get
     * their own component list.
     */
    JSONObject getTypeSchema(Type type, JSONObject types) throws Exception {
        JSONObject schema = new JSONObject();
        if (type instanceof AbstractComposite) {
            return getCompositeSchema((AbstractComposite) type, types);
        } else if (type instanceof AbstractPrimitive) {
            schema.put("kind", "string");
        } else if (type instanceof Varies) {
            schema.put("kind", "string"); //TODO: handle varying types
        } else {
            throw new Exception("Unknown type: " + type.getClass().getName());
        }
        return schema;
    }
    /**
     * Lists components as component_i, zero-based, with their type class names. The label comes
     * from a declared accessor matched case-insensitively. For a class Xy, component 0 uses the
     * prefix "getxy1_", so a method getXy1_Name gives the label Name. The underscore keeps
     * component 1 from matching getXy10_ methods.
     */
    JSONObject getCompositeSchema(AbstractComposite composite, JSONObject types) throws Exception {
        String simpleCompositeName = composite.getClass().getSimpleName();
        JSONObject schema = new JSONObject();
        schema.put("kind", "object");
        JSONArray components = new JSONArray();
        int componentCount = composite.getComponents().length;
        for (int i = 0; i < componentCount; i++) {
            JSONObject component = new JSONObject();
            component.put("name", "component_" + i);
            Type componentType = composite.getComponent(i);
            String typeName = componentType.getClass().getName();
            String simpleNameType = componentType.getClass().getSimpleName();
            if (!types.has(typeName)) {
                types.put(typeName, JSONObject.NULL);
                types.put(typeName, getTypeSchema(componentType, types));
            }
            component.put("type", typeName);
            component.put("simple_type_name", simpleNameType);
            // getDeclaredMethods has no defined order and the first match wins; when no method
            // matches, the component simply has no label key.
            for (Method method : composite.getClass().getDeclaredMethods()) {
                String prefix = ("get" + simpleCompositeName + (i + 1) + "_").toLowerCase();
                if(method.getName().toLowerCase().startsWith(prefix)) {
                    String label = method.getName().substring(prefix.length());
                    component.put("label", label);
                    break;
                }
            }
            components.put(component);
        }
        schema.put("components", components);
        // This put replaces the "object" value stored above, so composites are reported with kind
        // "composite".
        schema.put("kind", "composite");
        return schema;
    }
    /**
     * Describes each field as field_i, zero-based, with its label, required flag, maximum
     * repetitions and type; HAPI numbers fields from 1, hence the i + 1 in every call.
     */
    JSONObject getSegmentSchema(AbstractSegment segment, JSONObject types) throws Exception {
        JSONObject schema = new JSONObject();
        JSONArray fields = new JSONArray();
        for(int i = 0; i < segment.numFields(); i++) {
            JSONObject field = new JSONObject();
            field.put("name", "field_" + i);
            field.put("label", segment.getNames()[i]);
            field.put("required", segment.isRequired(i + 1));
            field.put("max_cardinality", segment.getMaxCardinality(i + 1));
            // Adds an empty repetition only to obtain an instance of the field's declared type,
            // then removes it so the segment is left as it was found.
            segment.insertRepetition(i + 1, 0);
            Type type = segment.getField(i + 1)[0];
            segment.removeRepetition(i + 1, 0);
            String typeName = type.getClass().getName();
            if(!types.has(typeName)) {
                types.put(typeName, JSONObject.NULL);
                types.put(typeName, getTypeSchema(type, types));
            }
            field.put("type", typeName);
            fields.put(field);
        }
        schema.put("fields", fields);
        schema.put("kind", "segment");
        return schema;
    }
    @RequestMapping(path = "/send_message", 
        method = RequestMethod.POST, 
        consumes = "application/json", 
        produces = "application/json")
    public ResponseEntity<String> sendMessage(@RequestBody String requestBody) {
        logger.info("[" + profileName + "] Sending message...");
        JSONObject output = new JSONObject();
        if(env == null) {
            String error = "No environment properties available.";
            logger.warning(error);
            try {
                output.put("error", error);
            } catch (JSONException e1){}
            return new ResponseEntity<>(output.toString(), null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        JSONObject input;
        try {
            input = new JSONObject(requestBody);
        } catch(Exception e) {
            String error = "Could not parse request body: " + e.getMessage();
            try {
                output.put("error", error);
            } catch (JSONException e1){}
            logger.warning(error);
            logger.warning(convertStackTraceToString(e));
            return new ResponseEntity<>(output.toString(), null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        // optString yields "" for a missing key, so a missing version or type ends in the 400
        // branch below instead of throwing.
        String modelVersion = input.optString("model_version");
        String messageType = input.optString("message_type");
        Class<? extends AbstractMessage> messageClass = findMessageClass(modelVersion, messageType);
        if (messageClass == null) {
            String error = "Could not find message type";
            try {
                output.put("error", error);
            } catch (JSONException e){}
            logger.warning(error);
            return new ResponseEntity<>(output.toString(), null, HttpStatus.BAD_REQUEST);
        }
        AbstractMessage requestMessage;
        try {
            requestMessage = messageClass.getConstructor().newInstance();
        } catch(Exception e) {
            String error = "Could not instanciate message: " + e.getMessage();
            try {
                output.put("error", error);
            } catch (JSONException e1){}
            logger.warning(error);
            return new ResponseEntity<>(output.toString(), null, HttpStatus.BAD_REQUEST);
        }
        try {
            // The "message" key is optional; without it, or when it is not an object, the message
            // is sent as constructed, with nothing filled in.
            JSONObject messageData = input.optJSONObject("message");
            if(messageData != null) {
                setMessageData(requestMessage, messageData);
            }
        } catch(Exception e) {
            String error = "Could not apply data: " + e.getMessage();
            try {
                output.put("error", error);
            } catch (JSONException e1){}
            logger.warning(error);
            logger.warning(convertStackTraceToString(e));
            return new ResponseEntity<>(output.toString(), null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        Integer port = env.getProperty("remotePort", Integer.class, 1011);
        String host = env.getProperty("remoteHost", String.class, "localhost");
        Boolean tls = env.getProperty("tls", Boolean.class, false);
        Connection connection;
        try {
            connection = context.newClient(host, port, tls);
        } catch(HL7Exception e) {
            String error = "Could not connect to remote host: " + e.getMessage();
            try {
                output.put("error", error);
            } catch (JSONException e1){}
            logger.warning(error);
            logger.warning(convertStackTraceToString(e));
            return new ResponseEntity<>(output.toString(), null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        Initiator initiator = connection.getInitiator();
        Message responseMessage;
        try {
            logger.info("Sending message: " + requestMessage.encode());
            // Blocks until the remote side answers or HAPI gives up; each failure class is mapped
            // to its own error text.
            responseMessage = initiator.sendAndReceive(requestMessage);
        } catch(HL7Exception e) {
            String error = "Could not send message (HL7 issue): " + e.getMessage();
            try {
                output.put("error", error);
            } catch (JSONException e1){}
            logger.warning(error);
            logger.warning(convertStackTraceToString(e));
            return new ResponseEntity<>(output.toString(), null, HttpStatus.INTERNAL_SERVER_ERROR);
        } catch(LLPException e) {
            String error = "Could not send message (lower-layer-protocol issue): " + e.getMessage();
            try {
                output.put("error", error);
            } catch (JSONException e1){}
            logger.warning(error);
            logger.warning(convertStackTraceToString(e));
            return new ResponseEntity<>(output.toString(), null, HttpStatus.INTERNAL_SERVER_ERROR);
        } catch(IOException e) {
            String error = "Could not send message (IO issue): " + e.getMessage();
            try {
                output.put("error", error);
            } catch (JSONException e1){}
            logger.warning(error);
            return new ResponseEntity<>(output.toString(), null, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        logger.info("Received response: " + responseMessage.getName());
        return new ResponseEntity<>("{}", null, HttpStatus.OK);
    }
    /**
     * Entry point for JSON-to-message conversion; a message is handled as its top-level group.
     */
    void setMessageData(AbstractMessage message, JSONObject data) throws Exception {
        setGroupData(message, data);
    }
    /**
     * Entry point for message-to-JSON conversion; it returns null when the whole message holds no
     * data.
     */
    JSONObject getMessageData(AbstractMessage message) throws Exception {
        return getGroupData(message);
    }
    /**
     * JSON keys must be this group's child names, and other keys are ignored. A repeating child
     * expects an array and any other child an object; a wrong JSON type throws. The array is
     * walked in order, because get(name, i) can only create a repetition right after the existing
     * ones.
     */
    void setGroupData(AbstractGroup group, JSONObject data) throws Exception {
        for(String name : group.getNames()) {
            if(data.has(name)) {
                if(group.isRepeating(name)) {
                    JSONArray values = data.getJSONArray(name);
                    for(int i = 0; i < values.length(); i++) {
                        JSONObject value = values.getJSONObject(i);
                        setStructureData(group.get(name, i), value);
                    }
                } else {
                    JSONObject value = data.getJSONObject(name);
                    setStructureData(group.get(name), value);
                }
            }
        }
    }
    /**
     * Empty children are left out: a repeating child with no repetitions is skipped, and a single
     * child whose data is null is omitted. A group with nothing left returns null, so empty
     * branches vanish from the JSON.
     */
    JSONObject getGroupData(AbstractGroup group) throws Exception {
        JSONObject data = new JSONObject();
        for(String name : group.getNames()) {
            if(group.isRepeating(name)) {
                Structure[] structures = group.getAll(name);
                if(structures.length == 0) {
                    continue;
                }
                JSONArray values = new JSONArray(structures.length);
                for(int i = 0; i < structures.length; i++) {
                    JSONObject value = getStructureData(structures[i]);
                    values.put(value);
                }
                data.put(name, values);
            } else {
                JSONObject value = getStructureData(group.get(name));
                if(value == null){
                    continue;
                }
                data.put(name, value);
            }
        }
        if(data.length() == 0){
            return null;
        }
        return data;
    }
    /**
     * Write-side counterpart of getStructureData, with the same dispatch and the same exception
     * for other structure kinds.
     */
    void setStructureData(Structure structure, JSONObject data) throws Exception {
        if (structure instanceof AbstractGroup) {
            setGroupData((AbstractGroup) structure, data);
        } else if (structure instanceof AbstractSegment) {
            setSegmentData((AbstractSegment) structure, data);
        } else {
            throw new Exception("Unknown structure: " + structure.getClass().getName());
        }
    }
    JSONObject getStructureData(Structure structure) throws Exception {
        if (structure instanceof AbstractGroup) {
            return getGroupData((AbstractGroup) structure);
        } else if (structure instanceof AbstractSegment) {
            return getSegmentData((AbstractSegment) structure);
        } else {
            throw new Exception("Unknown structure: " + structure.getClass().getName());
        }
    }
    /**
     * A field counts as repeating when its maximum cardinality is not 1, since 0 means unbounded.
     * Repetitions are filled in array order through getField(number, rep), which creates them as
     * it goes. A single field gets an inserted repetition 0 first, so that getField(number)[0]
     * exists.
     */
    void setSegmentData(AbstractSegment segment, JSONObject data) throws Exception {
        for(int fieldIndex = 0; fieldIndex < segment.numFields(); fieldIndex++) {
            String name = "field_" + fieldIndex;
            if(data.has(name)) {
                boolean isRepeating = segment.getMaxCardinality(fieldIndex + 1) != 1;
                if(isRepeating) {
                    JSONArray values = data.getJSONArray(name);
                    for(int valueIndex = 0; valueIndex < values.length(); valueIndex++) {
                        Object fieldData = values.get(valueIndex);
                        Type type = segment.getField(fieldIndex + 1, valueIndex);
                        setTypeData(type, fieldData);
                    }
                } else {
                    Object fieldData = data.get(name);
                    segment.insertRepetition(fieldIndex + 1, 0);
                    Type type = segment.getField(fieldIndex + 1)[0];
                    setTypeData(type, fieldData);
                }
            }
        }
    }
    /**
     * Keys follow the same zero-based scheme as the schema, so HL7 field 5 appears as "field_4". A
     * repeating field always yields an array, whose elements may be null for empty repetitions,
     * while an empty single field is omitted.
     */
    JSONObject getSegmentData(AbstractSegment segment) throws Exception {
        JSONObject data = new JSONObject();
        for(int fieldIndex = 0; fieldIndex < segment.numFields(); fieldIndex++) {
            String name = "field_" + fieldIndex;
            boolean isRepeating = segment.getMaxCardinality(fieldIndex + 1) != 1;
            if(isRepeating) {
                Type[] types = segment.getField(fieldIndex + 1);
                if(types.length == 0) {
                    continue;
                }
                JSONArray values = new JSONArray(types.length);
                for(int valueIndex = 0; valueIndex < types.length; valueIndex++) {
                    Type type = segment.getField(fieldIndex + 1, valueIndex);
                    Object value = getTypeData(type);
                    values.put(value);
                }
                data.put(name, values);
            } else {
                Type type = segment.getField(fieldIndex + 1, 0);
                Object value = getTypeData(type);
                if(value == null){
                    continue;
                }
                data.put(name, value);
            }
        }
        if(data.length() == 0){
            return null;
        }
        return data;
    }
    /**
     * Composite data must be a JSONObject, otherwise the cast throws. Primitives take the value's
     * string form. A Varies with null data is left untouched; otherwise it gets a GenericComposite
     * for an object or a GenericPrimitive for anything else, and that is then filled recursively.
     */
    void setTypeData(Type type, Object data) throws Exception {
        if (type instanceof AbstractComposite) {
            setCompositeData((AbstractComposite) type, (JSONObject) data);
        } else if (type instanceof AbstractPrimitive) {
            setPrimitiveData((AbstractPrimitive) type, data);
        } else if (type instanceof Varies) {
            Varies varies = (Varies) type;
            if(data == null) {
                return;
            }
            Type variesType = null; 
            if(data instanceof JSONObject) {
                variesType = new GenericComposite(type.getMessage());
            } else {
                variesType = new GenericPrimitive(type.getMessage());
            }
            varies.setData(variesType);
            setTypeData(variesType, data);
        } else {
            throw new Exception("Unknown type: " + type.getClass().getName());
        }
    }
    /**
     * Returns a String for primitives, a JSONObject for composites, or null when empty; a Varies
     * is unwrapped to whatever it currently holds.
     */
    Object getTypeData(Type type) throws Exception {
        if (type instanceof AbstractComposite) {
            return getCompositeData((AbstractComposite) type);
        } else if (type instanceof AbstractPrimitive) {
            return getPrimitiveData((AbstractPrimitive) type);
        } else if (type instanceof Varies) {
            Varies varies = (Varies) type;
            if(varies.isEmpty()) {
                return null;
            }
            return getTypeData(varies.getData());
        } else {
            throw new Exception("Unknown type: " + type.getClass().getName());
        }
    }
    /**
     * Any JSON value is stored as text, so a JSON number 12 becomes the value "12".
     */
    void setPrimitiveData(AbstractPrimitive primitive, Object data) throws Exception {
        primitive.setValue(data.toString());
    }
    /**
     * Empty primitives map to null so their callers can drop them from the output.
     */
    Object getPrimitiveData(AbstractPrimitive primitive) throws Exception {
        if(primitive.isEmpty()) {
            return null;
        }
        return primitive.getValue();
    }
    /**
     * The first pass fills the declared components that appear in the data. The second pass
     * handles component_N keys with N at or above the declared count, and a suffix that is not a
     * number throws NumberFormatException. A GenericComposite created for a Varies reports no
     * components at first, so all of its keys are applied there.
     */
    void setCompositeData(AbstractComposite composite, JSONObject data) throws Exception {
        int componentCount = composite.getComponents().length;
        for(int componentIndex = 0; componentIndex < componentCount; componentIndex++) {
            String name = "component_" + componentIndex;
            if(data.has(name)) {
                Type componentType = composite.getComponent(componentIndex);
                Object fieldData = data.get(name);
                setTypeData(componentType, fieldData);
            }
        }
        // Components with an index beyond the declared ones are added as extra components
        Iterator<?> keys = data.keys();
        while(keys.hasNext()) {
            String key = (String)keys.next();
            if(key.startsWith("component_")) {
                int componentIndex = Integer.parseInt(key.substring("component_".length()));
                if(componentIndex >= componentCount) {
                    Type componentType = composite.getComponent(componentIndex);
                    Object fieldData = data.get(key);
                    setTypeData(componentType, fieldData);
                    logger.warning("Component " + key + " is beyond the last component of the composite. It will be added.");
                }
            }
        }
    }
    /**
     * Mirror of setCompositeData that keeps only non-empty components: component 0 "X" and
     * component 2 "Y" give {"component_0":"X","component_2":"Y"}, and a fully empty composite
     * returns null.
     */
    JSONObject getCompositeData(AbstractComposite composite) throws Exception {
        JSONObject data = new JSONObject();
        int componentCount = composite.getComponents().length;
        for(int componentIndex = 0; componentIndex < componentCount; componentIndex++) {
            String name = "component_" + componentIndex;
            Type componentType = composite.getComponent(componentIndex);
            Object value = getTypeData(componentType);
            if(value == null) {
                continue;
            }
            data.put(name, value);
        }
        if(data.length() == 0){
            return null;
        }
        return data;
    }
}
