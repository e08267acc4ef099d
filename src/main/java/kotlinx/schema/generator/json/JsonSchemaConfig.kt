package kotlinx.schema.generator.json

/**
 * Configuration of [TypeGraphToJsonObjectSchemaTransformer]; it holds no settings yet.
 */
public class JsonSchemaConfig {
    public companion object {
        /** The default configuration. */
        public val default: JsonSchemaConfig = JsonSchemaConfig()
    }
}
