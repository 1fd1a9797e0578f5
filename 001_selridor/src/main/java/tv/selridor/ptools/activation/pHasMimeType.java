package tv.selridor.ptools.activation;

public interface pHasMimeType {
}
