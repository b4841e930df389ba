/*
 * Strategy for turning a model source into an ObjectData; load reports read failures as
 * IOException.
 */
package solmetra.model_3d_loading;

import java.io.IOException;

public interface LoadingStrategy {
    public ObjectData load() throws IOException;
}
