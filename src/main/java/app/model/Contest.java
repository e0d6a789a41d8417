/*
 * Holds one ranking contest parsed from a tab-separated row, plus the player's standing in the
 * current period. accumulate keeps the period's best value for modes 1, 2, 4, 5 and 6. updateRank
 * turns that value, or a live game figure, into currentRank and lowers minRank.
 * completeRegistration sets pending, and reset then copies the rank into bestRank and clears the
 * period. grantReward pays costFor(currentRank), and load and save carry only the period state.
 */
package app.model;

import app.shop.ScoreFormBase;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.util.StreamUtil;
import kairo.android.util.Texts;
import kairo.android.util.Lang;

// 排名条件数据
public final class Contest extends Entity
{
    public Contest()
    {
        currentRank = Integer.MAX_VALUE;//现在名次
        bestRank = Integer.MAX_VALUE;//上次登记的名次
        minRank = Integer.MAX_VALUE;//曾出现的最好名次
        pending = false;//是否已登记
        
        // Digit weights for the curve in rankOf, indexed by a decimal digit of base.
        rankTable = new int[]{0, 222222, 444444, 666666, 888888, 1111111, 1333333, 1555555, 1777777, 1999999}; 
    }
    
    public Contest(String l)
    {
        currentRank = Integer.MAX_VALUE;//现在名次
        bestRank = Integer.MAX_VALUE;//上次登记的名次
        minRank = Integer.MAX_VALUE;//曾出现的最好名次
        pending = false;//是否已登记
        
        rankTable = new int[]{0, 222222, 444444, 666666, 888888, 1111111, 1333333, 1555555, 1777777, 1999999}; 
        
	String[] s = kairo.android.util.Texts.split(l, "\t", true);
	id = Integer.parseInt(s[0]);
	label = s[1];
	enabled = (Integer.parseInt(s[2]) == 1);
	mode = Integer.parseInt(s[3]);
	notice = s[4];
        notice = notice.replace('\r', '\n');

	level = Integer.parseInt(s[5]);
	bonusCount = Integer.parseInt(s[6]);
	bonusItem = Integer.parseInt(s[7]);
	
	rewardType = Integer.parseInt(s[8]); // 0 - 金钱； 其他 - 好评数
	ratio = Float.parseFloat(s[9]);

	target = Integer.parseInt(s[10]);
	maxRank = Integer.parseInt(s[11]);
	
	// Field 12 must give at least 20 comma values; only the first 20 are read, and fewer throws
	// while indexing s1.
	String[] s1 = kairo.android.util.Texts.split(s[12], ",", true);
        thresholds = new long[20];
        for (int i = 0; i < thresholds.length; i++)
        {
            thresholds[i] = Long.parseLong(s1[i]);
        }
    }

    // 登记
    public final void completeRegistration()
    {
        pending = true;
	game.showMessage(kairo.android.text.TextFormat.format(Lang.translate("<0>登记完成"), label));
    }
    
    /** Ranked and paid in December: enabled, registered (reset recorded a rank) and within the prize ranks. */
    public final boolean placed()
    {
        return mode != 3 && enabled && bestRank != Integer.MAX_VALUE && currentRank <= maxRank;
    }

    // 获得奖励
    public final void grantReward()
    {
	long cost = this.costFor(this.currentRank);
	if (this.rewardType == 0)
	{
	    game.addIncome(4, cost);
	    game.showMessage(kairo.android.text.TextFormat.format(Lang.translate("获得奖金 <co=0000FF><0></co> "), ScoreFormBase.formatMoney("元", cost)));
	}
	else
	{
	    game.addReviews((int)cost);
	    game.showMessage(kairo.android.text.TextFormat.format(Lang.translate("获得了 <co=0000FF><0>个</co> 好评"), String.valueOf(cost)));
	}

	// 特殊的场景， 获得物品
	if (this.currentRank == 1 && this.minRank > 0)
        {
            // 第一名
            game.giveItem(bonusItem);
            this.minRank = 0; // 发过一次后都不发了
        }

	// 增加次数
	if (!game.ratings[this.target].active)
        {
            game.ratings[this.target].activate();
        }
	game.ratings[this.target].increase(1);
    }

    // 重置本期记录
    public final void reset()
    {
        // bestRank changes only for a registered period, so an unregistered period keeps the
        // previous registered rank, which placed() relies on.
        if (this.pending)
        {
            this.bestRank = this.currentRank;
        }
        this.currentRank = Integer.MAX_VALUE;
        this.pending = false;
        // Clearing value restarts the running maxima that accumulate keeps.
        this.value = 0;
    }

    // 更新最高值
    public final void accumulate()
    {
	// Modes 0 and 3 compute their value inside updateRank, so nothing is kept here.
	if (this.mode == 0)
        {
            // 不用暂存
        }
	else if (this.mode == 1)
        {
            if (game.state.longValues[0] > this.value)
            {
                this.value = game.state.longValues[0];
            }
        }
	else if (this.mode == 2)
	{
	    long r = 0;
	    r += game.state.longValues[18];
	    r += game.state.longValues[19];
	    r += game.state.longValues[20];
	    r += game.state.longValues[21];
	    r += game.state.longValues[22];
	    if (r > this.value)
	    {
                this.value = r;
	    }
	}
	else if (this.mode == 3)
        {
            // 不用暂存
        }
        else if (this.mode == 4)
	{
	    if (game.staffTalent > this.value)
	    {
		this.value = game.staffTalent;
	    }
	}
	else if (this.mode == 5)
	{
	    if (game.state.longValues[27] > this.value)
            {
                this.value = game.state.longValues[27];
            }
	}
	else if (this.mode == 6)
	{
	    if (game.displayCount > this.value)
            {
                this.value = game.displayCount;
            }
	}
    }
    
    // 刷新名次
    public final int updateRank(boolean any)
    {
	int r = 999;

	if (this.mode == 0)
	{
	    // With any set, only the first nine samples are averaged, otherwise all of them; at least
	    // one sample is needed, since a count of 0 would divide by zero.
	    int tamount = any ? 9 : game.cleanlinessSamples.length;
            int total = 0;
	    int count = 0;
	    for (int i = 0; i < game.cleanlinessSamples.length && i < tamount; i++)
	    {
                total += game.cleanlinessSamples[i];
                count++;
	    }
            total /= count;
	    int id = 0;
	    // id counts the leading thresholds that the average strictly exceeds. Exceeding the first
	    // 5 but not the sixth gives id 5 and rank 16, and exceeding all 20 gives rank 1.
	    for (int i = 0; i < thresholds.length; i++)
	    {
		if (total > thresholds[i])
		{
		    id++;
		}
		else
                {
                    break;
                }
	    }
	    if (id == thresholds.length)
            {
                id = 20;
            }
            r = 21 - id;

	    this.value = total;
	}
	else if (this.mode == 1)
        {
            r = this.rankOf(this.value);
        }
	else if (this.mode == 2)
        {
            r = this.rankOf(this.value);
        }
	else if (this.mode == 3)
	{
	    this.value = game.state.longValues[5];
	    r = this.rankOf(game.state.longValues[5]);

            // 限制名次的提升幅度
            int bid = 0;
	    for (int i = 0; i < rankBounds.length; i++)
	    {
		if (this.bestRank > rankBounds[i])
		{
                    bid = i;
                    break;
		}
	    }
	    int id = 0;
	    for (int i = 0; i < rankBounds.length; i++)
	    {
		if (r > rankBounds[i])
		{
                    id = i;
                    break;
		}
	    }
            if (id - bid > 0)
            {
                r = rankBounds[bid];
            }
	}
        else if (this.mode == 4)
	{
	    // Mode 4 ranks the live staffTalent value, not the stored maximum.
	    r = this.rankOf(game.staffTalent);
	}
	else if (this.mode == 5)
        {
            r = this.rankOf(this.value);
        }
	else if (this.mode == 6)
        {
            r = this.rankOf(this.value);
        }

	else
        {
            r = 999;
        }
        
        if (r > 999)
        {
            r = 999;
        }

	this.currentRank = r;
	// minRank only moves down, so it holds the best rank seen.
	if (this.currentRank < this.minRank)
	{
	    this.minRank = this.currentRank;
	}
        
        return r;
    }
    
    // 当前值的显示文字
    public final String describeValue()
    {
	String r = "";
	
	if (this.mode == 0)
        {
            r += this.value;
        }
	else if (this.mode == 1)
        {
            r += ScoreFormBase.formatMoney("元", this.value);
        }
	else if (this.mode == 2)
        {
            r += ScoreFormBase.formatMoney("元", this.value);
        }
	else if (this.mode == 3)
        {
            r += ScoreFormBase.formatMoney("元", this.value);
        }
        else if (this.mode == 4)
        {
            r += this.value;
        }
	else if (this.mode == 5)
        {
            r += kairo.android.text.TextFormat.format(Lang.translate("<0>人"), String.valueOf(this.value));
        }
	else if (this.mode == 6)
        {
            r += kairo.android.text.TextFormat.format(Lang.translate("<0>个"), String.valueOf(this.value));
        }
	return r;
    }
    
    
    public final void load(InputStream stream)
    {
	// Reads in exactly the order save writes; parsed settings such as thresholds and maxRank
	// aren't in the stream.
	this.id = StreamUtil.readInt(stream);
	this.enabled = StreamUtil.readBoolean(stream);
        
        this.currentRank = StreamUtil.readInt(stream);
        this.bestRank = StreamUtil.readInt(stream);
        this.minRank = StreamUtil.readInt(stream);
        this.pending = StreamUtil.readBoolean(stream);
        
        this.value = StreamUtil.readLong(stream);
    }

    public final void save(OutputStream stream) throws IOException
    {
	StreamUtil.writeInt(stream, this.id);
	
	StreamUtil.writeBoolean(stream, this.enabled);
        
        StreamUtil.writeInt(stream, this.currentRank);
        StreamUtil.writeInt(stream, this.bestRank);
        StreamUtil.writeInt(stream, this.minRank);
        StreamUtil.writeBoolean(stream, this.pending);
        
        StreamUtil.writeLong(stream, this.value);
    }

    public static final String[] labels = new String[] {"平均清洁度", "最高资金", "月销售额", "月利润", "店员才华", "年顾客",
    " 陈列数 "};

    // 原始属性
    public String label;//标题
    public boolean enabled;
    public int mode;//模式
    public String notice;//公告
    public int level;
    public int bonusCount;
    private int bonusItem;
    public int rewardType;//0金钱 其他好评
    private float ratio;
    public int target;
    public int maxRank;
    private long[] thresholds;/*预设门槛值*/
    /**
     * Descending band limits that mode 3 uses to cap how far a rank may rise in one update.
     */
    private static int[] rankBounds = new int[]{999, 900, 750, 500, 300, 100, 50, 10, 0};//预设名次边界

    private final int[] rankTable;
    /**
     * Read digit by digit in rankOf, so 10 gives digit 0 and then digit 1.
     */
    private static long base = 10;

    // 临时属性
    public int currentRank;//现在名次
    public int bestRank;//上次登记的名次
    public int minRank;//曾出现的最好名次
    public boolean pending;//是否已登记
    private long value;//最高值 
    
    public final long costFor(int rank)
    {
        long cost = 0;
        // c counts the places from rank through maxRank. With maxRank 10, rank 1 and ratio 100, c
        // is 10 and the term is 10*10*10000/100 = 10000; Math.ceil of an int changes nothing.
        float c = (float)Math.ceil(this.maxRank + 1 - rank);
        cost = (long)(c*c*(ratio*ratio))/100;

        if (this.rewardType == 0)
        {
            // Money rewards add a base of 50000, so the example pays 60000; review rewards add 5
            // instead.
            cost += 50000;
            if (cost < 50000)
            {
                cost = 50000;
            }
        }
        else
        {
            cost += 5;
            if (cost < 5)
            {
                cost = 5;
            }
        }

        return cost;
    }

    private int rankOf(long v)
    {
        int r = 1;

        // At or above the first threshold, the rank is 21 minus the index of the first threshold v
        // falls below, e.g. 18 when that is thresholds[3]; reaching all twenty gives rank 1.
        if (v >= thresholds[0])
        {
            r = 1;
            for (int i = 0; i < this.thresholds.length; i++)
            {
                if (v < thresholds[i])
                {
                    r = 20 - i + 1;
                    break;
                }
            }

            return r;
        }

        // 低于第一个门槛时按曲线推算名次
        long b = 0;

        // b is built from the digits of base, lowest first: digit 0 adds rankTable[0] times 1, and
        // digit 1 adds rankTable[1] / p times 10. With thresholds[0] = 5000000, p is 10 / 10 = 1
        // and b = 2222220.
        long o = this.base;
        long d = 1;
        while (o > 0)
        {
            long digital = o % 10;
            o /= 10;
            float p = 10.0F / (50000000L / thresholds[0]);
            b += (this.rankTable[(int)digital] / p) * d;
            d *= 10;
        }

        long ppay = thresholds[0] / 10000;

        // b is a divisor below, so it is kept at least 1.
        if (b == 0)
        {
            b = 1;
        }

        // Each step i sets the edge to base*i^4/b + i*ppay, and the rank is 1021 - i at the first
        // edge above v, capped at 999. In the example, v = 0 passes i = 0 (edge 0) and stops at i
        // = 1 (edge 500), giving 1020, which is returned as 999. If v clears all 1000 edges, r
        // stays 21.
        r = 21;
        for (int i = 0; i < 1000; i++)
        {
            float edgev = this.base*i*i*i*i/b + i*ppay;
            if (v < (float)edgev)
            {
                r = 21 - i + 1000;
                break;
            }
        }

        return r > 999 ? 999 : r;
    }
}
