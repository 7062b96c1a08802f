/*
 * Draws short-lived popups over the map: a number that rises two pixels per update, or one sprite
 * animation played through the owner loader. state selects the kind, with 0 idle, 1 a number and
 * the value of type (2) an animation. showValue or showSpell starts one, update advances it each
 * tick and render draws it offset by the camera.
 */
import javax.microedition.lcdui.Graphics;

public class PopupRenderer {

	  private SpriteLoader owner;

	    private final byte type;
	    private int id;

	    private int info;

	    private int count;

	    private short counter;

	    private short frame;
	    public byte state;

	    private int x;

	    private int y;

	    private int value;

	    private int digits;

	    private byte step;

	    private byte timer;

	    private int mode;

    public PopupRenderer(SpriteLoader owner) {
    	this.type = 2;
        this.state = 0;
        this.owner = owner;
    }

    /**
     * Counts digits by repeated division by 10, so 345 gives 3, while 0 and any negative value
     * give 1. A timer of 6 means six rising updates, 12 pixels in all, before the seventh update
     * goes idle.
     */
    public void showValue(int val, int mapX, int mapY, int displayMode) {
            state = 1;
            this.value = val;
            this.mode = displayMode;
            this.x = mapX;
            this.y = mapY;
            this.step = 6;
            this.timer = step;
            this.digits = 1;
            while( (val/10) > 0) {
                val = val/10;
                 this.digits++; 
            }
    }

    /**
     * Resolves the key and part to owner indices once, so update and render only pass those
     * indices back.
     */
    public void showSpell(short key, int part, int mapX, int mapY) {
        this.state = type;
        this.id = owner.indexOfKey(key);
         this.info = owner.indexOfPart(id, part);
         this.count = owner.getPartCount(id, info);
         this.counter = 0;
         this.frame = 0;
        this.x = mapX;
        this.y = mapY;
    }

    public void update() {
        if (state == 1) {
           if (this.timer == 0){
               this.state = 0;
           }else {
               this.y -=2;
               timer--;
           }


        } else if (state == type) {
            counter++;
            frame = owner.getFrameAt(id,info,counter);
                    // The animation ends as soon as the frame reaches the part's last frame, count
                    // - 1.
                    if (frame >= count - 1){
                        this.state = 0;
                    }
        }
    }

    public void render(Graphics g, int camX, int camY) {
        if(state == 1){
            	if (this.mode ==0) {
				if (value>=0)
                                    GameUtil.drawNumber(g,value,(x - camX - (this.digits << 2)),(y - camY),digits);
				else if(value == -1) {
					g.setClip((x - camX - 26),(y - camY),51,13);
					GameUtil.drawNumber(g,0, (x - camX -4), (y - camY), 1);
				}
				} else if (mode ==1)
				GameUtil.drawNumber(g,value, (x - camX - (this.digits << 2)+9), (y - camY), digits);
				else if (mode == 2){
                                    GameUtil.drawNumber(g,value, (x - camX - (this.digits << 2)+9), (y - camY), digits);
				
				}
                        } else if (state == type){
                // Coordinates of exactly (0, 0) are drawn at the screen origin without the camera
                // offset.
                if (x == 0 && y==0)
                owner.drawFrame(g,x, y, id, info, frame);
                else
                                owner.drawFrame(g,(x - camX), (y - camY), id, info, frame);
			
        }
    }

}
