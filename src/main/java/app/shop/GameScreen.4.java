package app.shop;

import app.game.GameState;
import app.unit.Cell;
import app.unit.Room;
import app.unit.Unit;
import app.widget.Widgets;
import java.util.Vector;
import kairo.android.input.TouchSpec;
import kairo.android.text.TextFormat;
import kairo.android.text.Translation;
import kairo.android.ui.Graphics;

// Shop screen: draws the product list, the guest panel and the stats panel, and switches floors.
public final class GameScreen extends ScoreFormBase {

    // marks how far the current drawing step got
    public static int stage=0;
    private GameState world = GameState.getInstance();

    public static int frameDelay=0;
    public Vector cellList;

    public static int panelWidth=240;
    public static int viewHeight=215;

    public int expenses;
    public int bestScore;
    public int focusIndex;

    private int animTick3;
    private int lastIndex2;
    private int idleTicks;
    private int colOffset;
    private Vector entries;
    private boolean dirty;
    private int lastIndex=-1;
    private int cooldown;
    private int cursorY;
    public int scrollOffset=0;
    public int productIndex=0;
    private int listOffset=0;
    private int listIndex=0;
    private int scrollTarget=0;
    private int dragFlags=0;
    private Vector guests=new Vector<>();
    private int pendingIndex=-1;

    /**
     * Returns true when i is 0 or the room before i is locked, and false only when a previous room
     * exists and is unlocked.
     */
    private boolean isPreviousUnlocked(int i)
    {
        if (i!=0&&world.barracks[i-1].unlocked)
        {
            return false;
        }
        return true;
    }
    private void drawProductList(Graphics g)
    {
        final int fh=viewHeight+25;
        int cursorCellIndex=world.state.flags[19];
        boolean not_hasBackForwardCursor=cursorCellIndex==-1&&dragFlags==0;
        //======列表================================================================
        if(world.state.flags[1]==1){
            g.setBlend(1,223,32);
        }
        final int headerFill=Graphics.rgb(0xFF, 0xD5, 0xCA);
        final int headerAccent=Graphics.rgb(0xFF, 0xBB, 0xAD);
        final int headerWhite=Graphics.rgb(0xFF, 0xFF, 0xFF);
        final int rowFill=Graphics.rgb(0xFF, 0xEF, 0xCF);
        g.setColor(rowFill);
        g.fillRect(27,41,107,viewHeight-50);
        g.fillRect(163,41,29,viewHeight-50);

        g.fillRect(221, 41, 18, viewHeight-50);
        g.setColor(Graphics.rgb(0xCB, 0xA8, 0x9F));
        g.drawRect(0,25,panelWidth-1, fh-1);
        g.drawRect(1,26, 1, fh-2);

        g.setColor(headerAccent);
        g.fillRect(2,26,237,15);
        g.setColor(headerFill);
        g.fillRect(2,26,25,15);

        g.fillRect(135,26,28,15);

        g.fillRect(193,26, 28, 15);
        if(world.state.flags[1]==1){
            g.setBlend(0,255,0);
        }
        g.setColor(GameState.colorBrown);
        g.drawString("商品名",66,29,1);
        g.drawString("销售",137,29,1);
        g.drawString("陈列 ",166,29,1);
        g.drawString("仓库 ",196,29,1);
        if(world.state.flags[1]==1){
            g.setBlend(1,223,32);
        }
        g.setColor(headerWhite);
        g.fillRect(3, 41,24, viewHeight-50);
        g.fillRect(135, 41,28, viewHeight-50);
        g.fillRect(193, 41,28, viewHeight-50);
        g.setColor(Graphics.rgb(241, 214, 181));
        g.drawLine(2,41,2,viewHeight+25-50-1);
        g.drawLine(27,41,27,viewHeight+25-50-1);
        g.drawLine(134,41,134,viewHeight+25-50-1);

        g.drawLine(163,41,163,viewHeight+25-50-1);
        g.drawLine(192,41,192,viewHeight+25-50-1);
        g.drawLine(221,41,221,viewHeight+25-50-1);
        if(world.state.flags[1]==1){
            g.setBlend(0,255,0);
        }
        // The product list records stage values 1010 to 1250 and the guest panel 10 to 180, so one
        // value tells both which panel and which step was reached.
        stage=1010;
        if(world.alignedBoard==null){
            world.alignedBoard=getCursorTile();
        }
        // The list height is rounded down to a whole number of 16-pixel rows. For example, a
        // screen height of 320 gives 225, which trims to 224 and a page of 14 rows.
        int listH=ScreenSize.getHeight()-95;
        int itemH=16;
        {
            int itemH2=listH%itemH;
            listH-=itemH2;
        }
        int pageSize=listH/itemH;
        //滚动条
        Widgets.drawWidget(
                g, 24,panelWidth - 10, 43, 4, listH,
                0x100000,
                TouchSpec.create(new int[]{cellList.size(), pageSize, 0xF0000}, 0x11)
        );
        stage=1020;
        int baseY=42;
        int itemCount=0;
        // Drawing starts at scrollOffset and stops after pageSize rows, so scrollOffset must not
        // exceed cellList.size().
        for (int itemIndex=scrollOffset;itemIndex<cellList.size();itemIndex++)
        {
            stage=1030;
            // Each entry is {room, column, row, type}. The grid is indexed row first, as
            // grid[kk][j].
            int[] ij=(int[]) cellList.elementAt(itemIndex);
            if (itemCount>=pageSize)
            {
                break;
            }
            stage=1040;
            int roomIndex=ij[0];
            int j=ij[1];
            int kk=ij[2];
            int type=ij[3];
            stage=1050;
            Cell cell = world.barracks[roomIndex].grid[kk][j];

            if (cell==world.alignedBoard)
            {
                g.setColor(Graphics.rgb(249,145,156));
                g.fillRect(28,baseY,194,16);
                // The marker's x alternates between 232 and 230 every 4 cooldown ticks.
                world.buttonA.parts[6].draw(g,cooldown/4%2*-2+232,baseY+8,world.buttonA.image);
            }
            // Row touch areas are registered only while there is no cursor and no drag. Their ids
            // carry the absolute item index under the 0xF0000 tag that the scroll bar also uses.
            if(not_hasBackForwardCursor){
                Widgets.drawWidget(
                        g,11,28,baseY,194, 16, 0xF0000|itemIndex,
                        TouchSpec.create(17));
            }
            stage=1060;
            if(type==0)
            {
                if(roomIndex==0){
                    GameState.drawNumber(g,world.buttonG,1, 30, 1L, 29, 4 , baseY+1,1);
                }else {
                    GameState.drawNumber(g, world.buttonG,1, Integer.MAX_VALUE, roomIndex, 29, 9, baseY + 1, 1);
                }
            }
            stage=1070;

            world.buttonA.parts[23].draw(g,30, baseY, world.buttonA.image, cell.customer.iconFrame);

            stage=1080;
            g.setColor(GameState.colorDark);
            if (cell.markers.size()>0)
            {
                g.setColor(GameState.colorBlue);
            }
            g.drawString(cell.customer.firstName,48, baseY + 3,1);

            stage=1090;
            GameState.drawNumber(g, world.buttonG,8, Integer.MAX_VALUE, cell.rating, Integer.MAX_VALUE, 161, baseY+4, 4);
            // For kind 3 the amount bobs upward. k2 = 15 - counts[0]. Below 5 it rises by k2, from
            // 5 to 9 by 10 - k2, and from 10 up not at all. For example, counts[0] of 12 and of 8
            // both lift it 3 pixels.
            if (cell.kinds[0]==3)
            {
                int j2=baseY+4;
                int k2=15-cell.counts[0];
                if (k2<5)
                {
                    j2-=k2;
                }
                else if (k2<10)
                {
                    j2-=10-k2;
                }
                GameState.drawNumber(g, world.buttonG,1 , 26, cell.amounts[0], Integer.MAX_VALUE, 158, j2, 1);
            }

            stage=1100;
            int picIcon=8;
            // A separate digit style is used when there is neither stock nor demand.
            if (cell.stock<=0&&cell.demand<=0)
            {
                picIcon=32;
            }
            GameState.drawNumber(g, world.buttonG,picIcon, Integer.MAX_VALUE, cell.stock, Integer.MAX_VALUE, 190, baseY+4, 4);
            stage=1110;
            int color1=Graphics.rgb(255,160,223);
            int color2=Graphics.rgb( 82, 255, 12 );
            int color3=Graphics.rgb( 23,187,0 );

            // This is the stock bar width within 26 pixels, using integer steps. For example,
            // stock 5 of capacity 8 gives 500/8 = 62, then 62*26/100 = 16. Capacity must be
            // non-zero, since nothing here catches the division.
            int w=cell.stock*100/cell.capacity*26/100;

            // In blend mode the fills are blended and the blend is reset before text and icons, so
            // moving the reset changes how the labels look.
            if(world.state.flags[1]==1){
                g.setBlend(1,223,32);
            }
            g.setColor(color1);
            g.fillRect(165, baseY+14,26,2);
            if (w>0)
            {
                g.setColor(color2);
                g.drawLine(165,baseY+14,w+165,baseY+14);
                g.setColor(color3);
                g.drawLine(165,baseY+15,w+165,baseY+15);
            }
            if(world.state.flags[1]==1){
                g.setBlend(0,255,0);
            }
            stage=1120;
            int picIcon2=8;
            if (cell.eta>=0)
            {
                picIcon2=1;
            }
            GameState.drawNumber(g, world.buttonG,picIcon2, Integer.MAX_VALUE, cell.demand, Integer.MAX_VALUE, 219, baseY+4, 4);
            stage=1130;
            // Customer icons show only during the first 10 of every 20 cooldown ticks, which makes
            // them blink.
            if (cooldown%20<10){
                final int turn=world.currentTurn();
                final int customerScoreA = cell.customer.totalBonusA();
                final int customerScoreC = cell.customer.totalBonusC();
                // Priority runs: title matching the current turn, then positive bonus A, then
                // positive bonus C, then any negative bonus. With none of these, no icon is drawn.
                int ti=Integer.MAX_VALUE;
                if( cell.customer.titleText==turn){
                    ti=5;
                }else
                if (customerScoreA > 0) {
                    ti=3;
                }
                else if (customerScoreC > 0) {
                    ti=1;
                }
                else if (customerScoreA < 0||customerScoreC<0) {
                    ti=0;
                }
                if(ti!=Integer.MAX_VALUE){
                    world.buttonA.parts[92].draw(g,26, baseY + 3, world.buttonA.image, ti);
                }
            }

            stage=1140;
            if (!cell.customer.inStock()){
                world.buttonA.parts[0].draw(g,109, baseY+3,world.buttonA.image,0);
            }
            baseY+=16;
            itemCount++;
            stage=1150;
        }
        stage=1160;
        final int colorDarkGreen=Graphics.rgb(0x18, 0x76, 0x2B);
        final int colorMint=Graphics.rgb(0xA0, 0xFF, 0x8C);
        final int colorSage=Graphics.rgb(0xC8, 0xD2, 0xA4);
        final int colorWhite=Graphics.rgb(0xFF, 0xFF, 0xFE);
        final int colorDarkNavy=Graphics.rgb(0x0D, 0x20, 0x17);
        stage=1170;
        if(world.state.flags[1]==1){
            g.setBlend(1,223,32);
        }
        g.setColor(colorDarkGreen);
        g.fillRect(0, fh - 51, panelWidth, 51);
        g.setColor(colorMint);
        g.fillRect(0, fh - 51, 239, 35);
        g.setColor(colorSage);
        g.fillRect( 53,fh - 51, 185, 35);
        g.setColor(colorWhite);
        final int rightColW = 64;
        final int colW1 = 117;
        final int colW2 = 117;
        final int startX = 54;
        g.fillRect(startX, fh-51+1, rightColW, 16);
        g.fillRect(startX, fh-51+18, rightColW, 16);
        g.fillRect(startX + rightColW + 3, fh-51+1, colW1, 16);
        g.fillRect(startX + rightColW + 3, fh-51+18, colW2, 16);
        g.setColor(colorDarkNavy);
        g.drawLine(0,fh - 16,240, fh - 16);
        if(world.state.flags[1]==1){
            g.setBlend(0,255,0);
        }
        stage=1180;
        g.setColor(GameState.colorBlue);
        g.drawString("年销售",3, fh -48, 1);
        g.setColor(GameState.colorDark);
        // With no selected cell the sales figure is left out, while the money fields show 0.
        if(world.alignedBoard!=null)
        {
            g.drawString(GameState.formatNumber((long) world.alignedBoard.sales),98, fh -48, 4);
        }
        g.drawString("个",113, fh -48, 4);
        stage=1190;
        g.setColor(GameState.colorDark);
        if(world.alignedBoard!=null)
        {
            g.drawString(ScoreFormBase.formatMoney("元", world.alignedBoard.revenue),232, fh -48, 4);
        }else
        {
            g.drawString(ScoreFormBase.formatMoney("元", 0L),232, fh -48, 4);
        }
        stage=1200;
        g.setColor(GameState.colorBlue);
        g.drawString("价格",3, fh -31, 1);
        if(world.alignedBoard!=null)
        {
            int oldPrice=world.alignedBoard.price(false);
            int newPrice=world.alignedBoard.price(true);
            // Arrow frame 1 means the new price is higher and 0 means lower. An equal price draws
            // no arrow.
            int arrow=Integer.MAX_VALUE;
            if (newPrice>oldPrice)
            {
                arrow=1;
            }
            else if (newPrice<oldPrice)
            {
                arrow=0;
            }
            if (arrow!=Integer.MAX_VALUE)
            {
                world.buttonA.parts[92].draw(g,29, fh -32, world.buttonA.image, arrow);
            }
            GameState.formatNumber((long) newPrice);
            if (newPrice>oldPrice)
            {
                g.setColor(GameState.colorBlue);
            }else
            {
                g.setColor(GameState.colorDark);
            }
            g.drawString(ScoreFormBase.formatMoney("元", newPrice),113, fh -31, 4);
        }
        stage=1210;
        g.setColor(GameState.colorBlue);
        g.drawString("购入值",128, fh -31, 1);
        g.setColor(GameState.colorDark);
        if(world.alignedBoard!=null)
        {
            g.drawString(ScoreFormBase.formatMoney("元", world.alignedBoard.customer.buyPrice()),232, fh -31, 4);
        }else
        {
            g.drawString(ScoreFormBase.formatMoney("元", 0L),232, fh -31, 4);
        }
        stage=1220;
        if (world.alignedBoard!=null)
        {
            final Cell cell = world.alignedBoard;
            if (!cell.customer.inStock())
            {
                g.setColor(GameState.colorRed);
                g.drawString("断货中",238, fh-14,4);
            }else
            if (cell.quantity>0&&cell.eta>=0)
            {
                g.setColor(GameState.colorLight );
                g.drawString(
                        TextFormat.format("<0>小时后进货 <1>个",
                                cell.eta + "\t" + cell.quantity
                        ),
                        238, fh-14,4);
            }
            world.buttonA.parts[104].draw(g,6, fh -16,world.buttonA.image ,cell.customer.kind.icon);

            g.setColor(GameState.colorLight);

            g.drawString(
                    cell.customer.kind.label,
                    24,fh-14,
                    1
            );
        }
        stage=1230;
        drawStatusIcon(g, 0, idleTicks);
        stage=1240;

        // This uses the flags[19] value read at the start of the method, not a fresh one.
        if (cursorCellIndex!=-1) {
            Widgets.play(2);
        }
        stage=1250;
    }
    /**
     * Returns true when i is the last room or the room after i is locked, and false only when a
     * next room exists and is unlocked.
     */
    private boolean isNextUnlocked(int i)
    {
        if (i!=world.barracks.length-1&&world.barracks[i+1].unlocked)
        {
            return false;
        }
        return true;
    }
    private void drawGuestPanel(Graphics g)
    {
        // Everything from here to the final stage sits inside the try, so an exception ends the
        // panel early and stage shows where.
        frameDelay=400;
        try
        {
            stage=10;
            // The background is clipped to the panel area, then the clip is reset before the
            // header text.
            g.setClip(0,25,panelWidth,viewHeight);
            if(world.state.flags[1]==1){
                g.setBlend(1,159,96);
            }
            int dh=ScreenSize.getHeight()-25;
            GameState.drawFramesScaled(g,0,25, panelWidth,dh,world.buttonA.parts[28], 0,0, 0,-1,-1);
            g.resetClip();
            if(world.state.flags[1]==1){
                g.setBlend(0,255,0);
            }
            stage=20;
            g.setColor(GameState.colorDark);
            g.drawString(TextFormat.format(Translation.lookup("顾客 共<0>人"),String.valueOf(world.activeCount)),120,29,2);
            g.drawString("时髦度", 228, 29, 4);
            stage=30;
            if(world.state.flags[1]==1){
                g.setBlend(1,159,96);
            }
            world.drawFrame(g, 9, 44, 230, viewHeight-18);
            if(world.state.flags[1]==1){
                g.setBlend(0,255,0);
            }
            stage=40;
            int th=18;
            // Rows are 18 pixels high below a 52-pixel top and an 18-pixel footer. For example,
            // height 320 leaves 250, which trims to 234 and gives 13 rows.
            int rest=(ScreenSize.getHeight()-18-52)%th;
            int pageSize=(ScreenSize.getHeight()-18-52-rest)/th;
            if (guests.size() > 0)
            {
                stage=50;
                int itemCount=0;
                int rowY=52;
                while (itemCount < pageSize) {
                    stage=60;
                    int itemIndex=itemCount+listOffset;
                    if (itemIndex>=guests.size())
                        break;
                    stage=70;
                    g.setColor(GameState.colorPink);
                    if (itemIndex==listIndex)
                        g.fillRect(12,rowY-2, 214, th);
                    if (dragFlags==0)
                        Widgets.drawWidget(
                                g, 11,12,rowY-2, 214, th, 0xd0000|itemIndex,
                                TouchSpec.create(17));
                    stage=80;

                    Unit guest = (Unit) guests.elementAt(itemIndex);
                    stage=90;
                    // The sprite is anchored at rowY+26. The 20-pixel clip keeps it from spilling
                    // into the neighbouring rows.
                    g.setClip(0,rowY-4,240,20);
                    guest.home.draw(g,guest.action,guest.frame,guest.facing,24,rowY+26,2);
                    g.restoreClip();

                    stage=100;
                    g.setColor(GameState.colorDark);
                    String label=guest.home.getLabel();
                    g.drawString(label,36,rowY+2,1);
                    g.drawString(guest.home.owner.name, 112, rowY+2, 1);

                    stage=110;
                    world.buttonA.draw(g,179, rowY+2, 34, 0);
                    GameState.drawBar( g, 179,rowY+2,
                            world.buttonA.parts[34], world.buttonA.image, 2,guest.home.fill*1000/100,1000);
                    stage=120;
                    itemCount++;
                    rowY+=th;
                }
                stage=130;
                stage=140;
            }else
            {
                stage=150;
                g.setColor(GameState.colorRed);
                g.drawString("没有客人", 120,54,2);
                stage=160;
            }
            // The scroll bar is drawn even when the list is empty, with a size of 0.
            Widgets.drawWidget(
                    g, 24,233,44, 0x3, viewHeight-18-44, 0x100000,
                    TouchSpec.create(new int[]{guests.size(), pageSize, 0xD0000}, 0x03)
            );
            stage=170;
            g.setColor(GameState.colorDark);
            g.drawString("点击查看信息", 120,viewHeight-18+2,2);
            stage=180;
            if(world.state.flags[19]!=-1){
                Widgets.play(2);
            }
        }catch(Exception x){
            x.printStackTrace();
        }

    }
    private void drawStatsPanel(Graphics g)
    {
        g.setBlend(1,159,96);
        world.buttonA.parts[54].draw(g,0,160+30,world.buttonA.image,0);
        g.setBlend(0,255,0);

        // flags[79] picks which six rooms are listed. It is nudged so the window contains
        // GameSpeed: speed 6 needs at least 1, speed 7 needs 2, speed 1 needs at most 1, and speed
        // 0 needs 0.
        if(world.GameSpeed==6&&world.state.flags[79]<=0)
        {
            world.state.flags[79]=1;
        }
        if(world.GameSpeed==7&&world.state.flags[79]<2)
        {
            world.state.flags[79]=2;
        }
        if(world.GameSpeed==1&&world.state.flags[79]>1)
        {
            world.state.flags[79]=1;
        }
        if(world.GameSpeed==0&&world.state.flags[79]>0)
        {
            world.state.flags[79]=0;
        }
        int barracksRemaining=0;
        for (int index=0;index<6;index++)
        {
            // For example, with 8 rooms, flags[79] of 0 lists rooms 5 down to 0, 1 lists 6 to 1,
            // and 2 lists 7 to 2. Values outside 0 to 2 can push ii out of range.
            int ii=world.barracks.length-1-(2-world.state.flags[79])-index;
            Room ds=world.barracks[ii];
            // Locked rooms are skipped without counting, so the visible rows pack together from y
            // 191 downward in 8-pixel steps.
            if (ds.unlocked==false)
            {
                continue;
            }
            else
            {
                barracksRemaining++;
            }

            int time;
            int dx;
            // The current room gets the marker plus different digit and suffix parts.
            if (ii==world.GameSpeed)
            {
                world.buttonG.parts[40].draw(g,0,barracksRemaining*8+183,world.buttonG.image,0);
                time=38;
                dx=36;
            }else
            {
                time=37;
                dx=35;
            }
            world.buttonG.parts[34].draw(g,1,barracksRemaining*8+183,world.buttonG.image,ds.index);
            GameState.drawNumber(g, world.buttonG,dx, Integer.MAX_VALUE, world.activeCounts[ds.index], Integer.MAX_VALUE, 46,barracksRemaining*8+184, 4);
            world.buttonG.parts[time].draw(g,52,barracksRemaining*8+184,world.buttonG.image,0);
        }

        g.setColor(GameState.colorDark);
        g.drawString("今月收支", 77, 193);
        long t= world.monthlyNet();
        if( t<0 ) {
            g.setColor(GameState.colorRed );
        }
        g.drawString(ScoreFormBase.formatMoney("元",t),227,194,4);
        g.setColor(GameState.colorDark);
        g.drawString("品牌", 77, 193+16);
        GameState.drawNumber(g, world.buttonG,1, Integer.MAX_VALUE, world.brandScore(), Integer.MAX_VALUE, 147+2, 210, 4);
        int recorded=0;
        // The display count sums stock of floor-0 cells in the queue, leaving out categories 7,
        // 11, 12 and 16.
        for (int i=0;i<world.queue.size();i++)
        {
            Cell cell = (Cell)world.queue.elementAt(i);
            if (cell.room.floor==0 &&cell.category != 7 && cell.category != 12&& cell.category != 11&& cell.category != 16)
            {
                recorded+=cell.stock;
            }
        }

        g.drawString("陈列数", 77, 193+32);
        world.drawValue(g, world.buttonG,recorded);
        g.drawString("话题性", 77+87, 193+16);
        GameState.drawNumber(g, world.buttonG,1, Integer.MAX_VALUE, world.topicScore(), Integer.MAX_VALUE, 227, 210, 4);
        g.drawString("清洁度", 77+87, 193+32);
        GameState.drawNumber(g, world.buttonG,1, Integer.MAX_VALUE, world.cleanliness(), Integer.MAX_VALUE, 227, 210+16, 4);
    }
    //=======================================================================
    private void selectPrevious()
    {
        // At room 0 the clamp makes i equal GameSpeed, so nothing changes.
        int i = world.GameSpeed - 1;
        if (i < 0)
        {
            i = 0;
        }
        // Moving happens only into an unlocked room. It clears the selection and drag and sets
        // lastIndex to 100.
        if(world.barracks[i].unlocked)
        {

            if (i != world.GameSpeed)
            {
                world.GameSpeed = i;
                lastIndex = 100;
                world.setSelected(null);
                resetDrag();
            }
        }
    }
    private void selectNext()
    {
        int i = world.GameSpeed + 1;
        // Room indices stop at 7, so at the top nothing changes.
        if (i >= 8)
        {
            i = 7;
        }
        if(world.barracks[i].unlocked)
        {

            if (i != world.GameSpeed)
            {
                world.GameSpeed = i;
                lastIndex = 100;
                world.setSelected(null);
                resetDrag();
            }
        }
        // Event 87 fires once, on the first call, whether or not the room changed. The flag is set
        // even if the event throws.
        if(world.state.flags[65]==0){
            try
            {
                world.triggerEvent(87);
            }catch(Exception x){
                x.printStackTrace();
            }
            world.state.flags[65]=1;
        }
    }
}
