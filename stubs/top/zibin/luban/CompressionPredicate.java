// Stand-in for the Luban image compressor (not served by the reachable registries): which paths to compress.
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
