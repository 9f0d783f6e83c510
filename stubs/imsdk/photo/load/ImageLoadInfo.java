// Stand-in for the IM SDK's image load record: the loader and the request an ImageLoadTask carries.
package imsdk.photo.load;

final class ImageLoadInfo {
	PhotoLoader loader;
	PhotoLoader.PhotoRequest photoRequest;
}
