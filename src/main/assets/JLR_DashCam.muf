PLACEHOLDER - NOT A FIRMWARE IMAGE

This file stands in for the dashcam firmware image that the software screen
uploads to the camera over FTP. The device maker's image is not part of this
repository. This text lets the upload path (store, SIZE check, restart wait)
run against the dashcam stand-in. Never send this file to a real dashcam.
