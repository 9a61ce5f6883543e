/*
 * Loads a board figure and a peg figure from resources, gives both one shared texture, and sets up
 * a single fixed camera and perspective layout in the constructor. advance moves a progress
 * counter. render maps that counter onto action 0 of each figure and draws the board, then the
 * pegs. The constructor must finish before either method is used, because both read the figures,
 * tables and layout it builds.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

public final class BoardScene
{
    private Graphics3D renderer;
    private Figure boardFigure;
    private Figure pegFigure;
    private ActionTable boardActions;
    private ActionTable pegActions;
    private FigureLayout layout;
    private Effect3D effect;
    /**
     * Progress value from 0 to 100 that advance changes and render scales to an animation frame.
     */
    private int frame;
    /**
     * The camera sits at z = -450 and looks further along negative z, with up along positive y.
     */
    private static final Vector3D cameraPos = new Vector3D(0, 0, -450);
    private static final Vector3D cameraTarget = new Vector3D(0, 0, -4096);
    private static final Vector3D cameraUp = new Vector3D(0, 4096, 0);

    public BoardScene()
    {
        renderer = new Graphics3D();
        effect = new Effect3D();
        // One texture object is shared by both figures, so the bitmap is decoded only once.
        Texture texture = new Texture(GameCanvas2.readResource("s_board.bmp"), true);
        boardFigure = new Figure(GameCanvas2.readResource("s_board.mbac"));
        boardActions = new ActionTable(GameCanvas2.readResource("s_board.mtra"));
        boardFigure.setTexture(texture);
        pegFigure = new Figure(GameCanvas2.readResource("s_pegs.mbac"));
        pegActions = new ActionTable(GameCanvas2.readResource("s_pegs.mtra"));
        pegFigure.setTexture(texture);
        AffineTrans trans = new AffineTrans();
        trans.setIdentity();
        trans.lookAt(cameraPos, cameraTarget, cameraUp);
        layout = new FigureLayout();
        // 45 degrees becomes 512 in the 4096-per-turn units used by degreesToAngle, with near and
        // far clip distances of 1 and 10000.
        layout.setPerspective(1, 10000, degreesToAngle(45.0F));
        layout.setCenter(120, 160);
        layout.setAffineTrans(trans);
    }

    public final void render(Graphics g)
    {
        // The board table's frame count is used for both figures. With frame 50 and 200 frames: 50
        // * 200 / 100 = 100. The long cast keeps the product from overflowing an int.
        int frameIndex = (int)((frame * (long)boardActions.getNumFrames(0)) / 100L);
        boardFigure.setPosture(boardActions, 0, frameIndex);
        pegFigure.setPosture(pegActions, 0, frameIndex);
        try {
            renderer.bind(g);
            renderer.renderFigure(boardFigure, 0, 0, layout, effect);
            renderer.flush();
            // Flushing the board first makes it draw before the pegs are submitted, so the pegs
            // appear over it.
            renderer.renderFigure(pegFigure, 0, 0, layout, effect);
            renderer.flush();
        } catch (Exception e) {
        } finally {
            // Runs even when rendering throws, so g is always released after it was bound.
            renderer.release(g);
        }
    }

    public final void advance()
    {
        // Values 0 to 40 play once. After frame passes 100 it jumps to 41, so only 41 to 100
        // repeat: 100 becomes 101, which is reset to 41.
        if (++frame > 100) {
            frame = 41;
        }
    }

    private static int degreesToAngle(float degrees)
    {
        // 45 * 4096 / 360 = 512. The modulo folds values of 360 degrees or more back into one
        // turn.
        int steps = (int)(degrees * 4096.0F / 360.0F);
        return steps % 4096;
    }
}
