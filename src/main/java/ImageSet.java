/*
 * Holds an image array sized at construction, plus an integer base id.
 */
import javax.microedition.lcdui.Image;

final class ImageSet
{

    Image images[];
    int baseId;

    ImageSet(int count)
    {
        images = new Image[count];
    }
}
